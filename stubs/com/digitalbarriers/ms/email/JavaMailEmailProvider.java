// Stand-in for the Messaging Server library's com.digitalbarriers.ms.email.JavaMailEmailProvider:
// sends an EmailMessage through the configured SMTP server with JavaMail, attachments read from the
// ObjectStore.
package com.digitalbarriers.ms.email;

import com.digitalbarriers.ms.api.email.Attachment;
import com.digitalbarriers.ms.api.email.EmailMessage;
import com.fennoza.utils.data.objectstore.ObjectStore;
import com.fennoza.utils.data.objectstore.ObjectStoreResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;

public class JavaMailEmailProvider {

    public static class Config {
        private boolean enabled;
        private final boolean authEnabled;
        private final String username;
        private final String password;
        private final String host;
        private final int port;
        private final boolean useTls;
        private final String from;

        public Config(boolean enabled, boolean authEnabled, String username, String password, String host, int port,
                      boolean useTls, String from) {
            this.enabled = enabled;
            this.authEnabled = authEnabled;
            this.username = username;
            this.password = password;
            this.host = host;
            this.port = port;
            this.useTls = useTls;
            this.from = from;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    private final Config config;
    private final ObjectStore objectStore;

    public JavaMailEmailProvider(Config config, ObjectStore objectStore) {
        this.config = config;
        this.objectStore = objectStore;
    }

    public boolean isEnabled() {
        return config.enabled;
    }

    public void send(EmailMessage email) throws MessagingException, IOException {
        Properties props = new Properties();
        props.put("mail.smtp.host", config.host);
        props.put("mail.smtp.port", Integer.toString(config.port));
        props.put("mail.smtp.auth", Boolean.toString(config.authEnabled));
        props.put("mail.smtp.starttls.enable", Boolean.toString(config.useTls));
        props.put("mail.smtp.starttls.required", Boolean.toString(config.useTls));
        props.put("mail.smtp.connectiontimeout", "30000");
        props.put("mail.smtp.timeout", "30000");
        Session session = config.authEnabled
                ? Session.getInstance(props, new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(config.username, config.password);
                    }
                })
                : Session.getInstance(props);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(config.from));
        for (String to : email.getToList()) {
            message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        }
        message.setSubject(email.getSubject(), "UTF-8");
        message.setSentDate(new Date());

        MimeMultipart multipart = new MimeMultipart();
        if (email.getParts() == null || email.getParts().isEmpty()) {
            MimeBodyPart text = new MimeBodyPart();
            text.setText(email.getBody() == null ? "" : email.getBody(), "UTF-8");
            multipart.addBodyPart(text);
        } else {
            // Template parts are alternatives of one text (e.g. HTML and plain).
            MimeMultipart alternatives = new MimeMultipart("alternative");
            for (EmailMessage.Part part : email.getParts()) {
                String body = part.body == null ? "" : part.body;
                if (part.templated && email.getReplacements() != null) {
                    for (java.util.Map.Entry<String, String> r : email.getReplacements().entrySet()) {
                        body = body.replace(r.getKey(), r.getValue() == null ? "" : r.getValue());
                    }
                }
                MimeBodyPart text = new MimeBodyPart();
                String type = part.mimeType == null ? "text/plain" : part.mimeType;
                text.setText(body, part.encoding == null ? "UTF-8" : part.encoding, type.substring(type.indexOf('/') + 1));
                alternatives.addBodyPart(text);
            }
            MimeBodyPart wrapper = new MimeBodyPart();
            wrapper.setContent(alternatives);
            multipart.addBodyPart(wrapper);
        }
        if (email.getAttachments() != null) {
            for (Attachment attachment : email.getAttachments()) {
                multipart.addBodyPart(attachmentPart(attachment));
            }
        }
        message.setContent(multipart);
        Transport.send(message);
    }

    private MimeBodyPart attachmentPart(Attachment attachment) throws MessagingException, IOException {
        ObjectStoreResult object = objectStore == null ? null : objectStore.getObject(attachment.getBodyObjectRef());
        if (object == null) {
            throw new IOException("attachment object not found: " + attachment.getBodyObjectRef());
        }
        String mimeType = attachment.getMimeType() != null ? attachment.getMimeType() : object.getMimeType();
        byte[] data;
        try (InputStream in = object.getData()) {
            data = IOUtils.toByteArray(in);
        }
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new javax.activation.DataHandler(
                new ByteArrayDataSource(data, mimeType == null ? "application/octet-stream" : mimeType)));
        part.setFileName(attachment.getName() != null ? attachment.getName() : attachment.getBodyObjectRef());
        if (attachment.getEncoding() != null) {
            part.setHeader("Content-Transfer-Encoding", attachment.getEncoding());
        }
        return part;
    }
}
