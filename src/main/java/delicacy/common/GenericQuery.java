/*
 * Single-method query contract: a string parameter in, a string result out.
 */
package delicacy.common;

public interface GenericQuery {
	public String find(String parameter) throws Exception;
}
