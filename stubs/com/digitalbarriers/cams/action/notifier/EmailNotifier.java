// Stand-in for the CAMS library's com.digitalbarriers.cams.action.notifier.EmailNotifier: builds the
// Messaging Server email request for a notification.
package com.digitalbarriers.cams.action.notifier;

import com.digitalbarriers.ms.api.email.Attachment;
import com.digitalbarriers.ms.api.email.EmailMessage;

import java.util.ArrayList;
import java.util.List;

public class EmailNotifier {

    public static EmailMessage buildEmailMessage(String[] to, String subject, String body, List<Attachment> attachments) {
        EmailMessage message = new EmailMessage();
        message.setToList(to);
        message.setSubject(subject);
        message.setBody(body);
        message.setAttachments(attachments == null ? new ArrayList<>() : attachments);
        return message;
    }
}
