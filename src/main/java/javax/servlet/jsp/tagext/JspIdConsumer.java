/*
 * Declares an empty interface; implementers need to supply no methods.
 */
package javax.servlet.jsp.tagext;

public interface JspIdConsumer {
}
