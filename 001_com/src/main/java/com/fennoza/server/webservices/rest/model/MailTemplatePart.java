/*
 * Holds one part of a mail template as four plain fields: MIME type, encoding, a templated flag
 * and the body text. Instances sit in MultipartMailTemplate's part list. templated is primitive,
 * so it reads false when left out.
 */
package com.fennoza.server.webservices.rest.model;

/**
 * One MIME part of a mail template.
 */
public class MailTemplatePart
{
    private String mimeType;
    private String encoding;
    private boolean templated;
    private String body;

    public String getMimeType()
    {
        return mimeType;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public boolean isTemplated()
    {
        return templated;
    }

    public void setTemplated(boolean templated)
    {
        this.templated = templated;
    }

    public String getBody()
    {
        return body;
    }

    public void setBody(String body)
    {
        this.body = body;
    }
}
