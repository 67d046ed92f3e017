package delicacy.common;

/**
 * Base of query conditions, which travel to a query as JSON.
 */
public abstract class GenericCondition extends GenericBase {
}
