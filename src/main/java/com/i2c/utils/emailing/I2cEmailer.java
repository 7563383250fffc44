package com.i2c.utils.emailing;

import com.i2c.utils.logging.I2cLogger;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * Sends the poolset's alerts as HTML e-mails over SMTP. The server, port, sender and recipient are
 * the system properties mail.smtp.host, mail.smtp.port, mail.from and mail.to.
 */
public class I2cEmailer {

	public final static I2cEmailer I2cEmailer = new I2cEmailer();

	/**
	 * Appended to every message body. HSMConf adds the poolset alias to it.
	 */
	public static String emailFooter = "";

	public final String ERROR_SUBJECT = "HSM Poolset ERROR";
	public final String WARNING_SUBJECT = "HSM Poolset WARNING";

	/**
	 * A send that fails, for example with no server or no recipient set, is logged and not thrown.
	 */
	public void sendEmail(String subject, String message) {
		try {
			MimeMessage mail = new MimeMessage(Session.getInstance(System.getProperties()));
			mail.setFrom();
			mail.setRecipients(Message.RecipientType.TO, System.getProperty("mail.to"));
			mail.setSubject(subject);
			mail.setContent(message + emailFooter, "text/html; charset=UTF-8");
			Transport.send(mail);
		} catch (Exception e) {
			I2cLogger.logger.log(I2cLogger.WARNING, "E-mail '" + subject + "' could not be sent: " + e);
		}
	}
}
