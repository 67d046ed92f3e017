package delicacy.servlet;

/**
 * The processors the servlet loads when the web app has no delicacy.properties: only the
 * built-in ones that init registers.
 */
public class Processors extends AbstractProcessores
{
}
