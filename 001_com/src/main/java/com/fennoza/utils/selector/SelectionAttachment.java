package com.fennoza.utils.selector;

/**
 *  Use this class as an attachment to the Selector when registering.
 *  Basically you want the Selector to reference both the Selectable class
 *  and the callback attachment.
 *
 */
public class SelectionAttachment {
    /**
     * Both fields are set only by the constructor and never changed, so a registration always sees
     * the same Selectable and callback attachment. Neither is checked for null.
     */
    private Selectable m_selectable;
    private Object     m_attachment;

    /**
     * Create to attach to the socket registration
     * @param selectable    The selectable to use
     * @param attachment    The callback attachment
     */
    public SelectionAttachment(Selectable selectable, Object attachment) {
        m_selectable = selectable;
        m_attachment = attachment;
    }

    /**
     * get the actual Selectable
     * @return This attachment's Selectable
     */
    public Selectable getSelectable() {
        return m_selectable;
    }

    /**
     * get the actual callback attachment
     *
     * @return This attachment's callback attachment.
     */
    public Object getAttachment() {
        return m_attachment;
    }
}
