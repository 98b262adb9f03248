package javax.servlet.jsp.tagext;

/**
 * Marker interface for tag handlers; {@link SimpleTag} extends it.
 */
public interface JspTag {
}
