/*
 * Sends a text SMS on its own thread to a fixed socket endpoint and hands the server's answer to
 * owner.ParsingSms(). The request carries every setting the send needs from the shared Freesms
 * instance: body, recipient, flash and anonymous flags, send date and time, delayed date and time,
 * and GMT offset. All of these must be in place before start() is called. The reply replaces
 * owner.reply before parsing begins. A failure to connect or communicate shows an error alert that
 * leads back to owner.textBox1.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

class RichiestaSms extends Thread {
	private final Freesms owner;

	RichiestaSms(Freesms freesms) {
		this.owner = freesms;
	}

	public void run() {

		InputStream is = null;
		OutputStream os = null;
		StreamConnection socket = null;

		try {

			String name = "socket://sms.gateway.example:8999";
			// Passing false means no timeout exceptions are requested. If opening fails, an alert
			// is shown and the thread ends without sending anything.
			socket = (StreamConnection) Connector.open(name, Connector.READ_WRITE, false);
		} catch (Exception ex) {

			Alert a = new Alert("Invalid Address",
					"The supplied address is invalid\nPlease correct it and try again.", null, AlertType.ERROR);
			a.setTimeout(Alert.FOREVER);
			owner.getDisplay().setCurrent(a, owner.textBox1);

			return;
		}

		try {

			// The GMT tag holds the text "GMT " followed by owner.gmt. The delayed fields are sent
			// exactly as they are held, even when no delay was chosen.
			String request = "{N1}<MESSAGE><LANG>" + owner.LangXml
					+"</LANG><FLASH>"+owner.Flash+
					"</FLASH><ANON>"+owner.Anon+
					"</ANON><DATE_TIME>"+owner.datainvio + owner.orainvio 
					+ "</DATE_TIME><USER>" + owner.us + "</USER><PASS>" + owner.pa
					+ "</PASS><BODY>" + owner.Body
					+ "</BODY><TYPE>TextSMS</TYPE><BRAND>(JAVA)</BRAND><DEST>" + owner.Dest
					+ "</DEST><PVER>1.23j</PVER><SENT>XML</SENT><DELAYED_DATE>" + owner.datainviodelay 
					+ "</DELAYED_DATE><DELAYED_TIME>" + owner.orainviodelay
					+ "</DELAYED_TIME><GMT>GMT "+owner.gmt+"</GMT></MESSAGE>";

			os = socket.openOutputStream();
			os.write(request.getBytes());
			os.flush();

			is = socket.openInputStream();

			// The reply buffer here is 2000 bytes, smaller than the one used by the lookup and
			// suggestion requests.
			final int MAX_LENGTH = 2000;
			byte[] buf = new byte[MAX_LENGTH];
			int count = 0, letti;
			// The loop ends when the server closes the stream or when 2000 bytes have been read.
			// Once the buffer is full, a zero-length read returns 0, so any longer reply is cut
			// off.
			while ((letti = is.read(buf, count, MAX_LENGTH - count)) > 0) {
				count += letti;
			}
			is.close();
			owner.reply = new String(buf, 0, count);
			
			socket.close();

			owner.ParsingSms();

		} catch (IOException e) {

			// Only IT and EN produce an alert, so a failure under any other language shows
			// nothing.
			if (owner.Linguastr.compareTo("IT") == 0) {

				Alert a = new Alert("Errore I/O",
						"Errore durante la comunicazione con il server, riprovare", null,
						AlertType.ERROR);
				a.setTimeout(Alert.FOREVER);
				owner.getDisplay().setCurrent(a, owner.textBox1);

			}

			if (owner.Linguastr.compareTo("EN") == 0) {

				Alert a = new Alert("I/O Error",
						"An error occurred while communicating with the server.", null,
						AlertType.ERROR);
				a.setTimeout(Alert.FOREVER);
				owner.getDisplay().setCurrent(a, owner.textBox1);

			}

		} finally {

			// Releases the streams and the connection on every path, and skips any that were never
			// opened.
			try {
				if (is != null) {
					is.close();
					is = null;
				}
				if (os != null) {
					os.close();
					os = null;
				}
				if (socket != null) {
					socket.close();
					socket = null;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

}
