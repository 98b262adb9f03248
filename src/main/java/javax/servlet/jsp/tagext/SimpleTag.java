/*
 * Declares an empty interface that extends JspTag and adds no methods.
 */
package javax.servlet.jsp.tagext;

public interface SimpleTag extends JspTag {
}
