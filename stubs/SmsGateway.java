// Stand-in for the SMS gateway at sms.gateway.example:8999, which can't be had here. It checks each
// request of Freesms as the gateway does and answers it, but prints the SMS instead of delivering it.
// Run: java stubs/SmsGateway.java USER=PASSWORD ...
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class SmsGateway {
	static final Map<String, String> OPERATORI = Map.of("32", "Wind", "33", "TIM", "34", "Vodafone", "39", "Tre");

	public static void main(String[] args) throws IOException {
		Map<String, String> account = new HashMap<>();
		for (String a : args) {
			account.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		}
		try (ServerSocket server = new ServerSocket(8999)) {
			while (true) {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					ByteArrayOutputStream richiesta = new ByteArrayOutputStream();
					for (int c; !richiesta.toString().endsWith("</MESSAGE>") && (c = in.read()) >= 0;) {
						richiesta.write(c);
					}
					s.getOutputStream().write(risposta(richiesta.toString(), account).getBytes());
				} catch (IOException e) {
					System.err.println(e);
				}
			}
		}
	}

	static String tag(String m, String nome) {
		int i = m.indexOf("<" + nome + ">"), j = m.indexOf("</" + nome + ">");
		return i < 0 || j < i ? "" : m.substring(i + nome.length() + 2, j);
	}

	static String reply(boolean ok, String testo) {
		return "<REPLY><RESULT>" + (ok ? "OK" : "KO") + "</RESULT><TEXT>" + testo + "</TEXT></REPLY>";
	}

	static String risposta(String m, Map<String, String> account) {
		boolean it = tag(m, "LANG").equals("IT");
		String user = tag(m, "USER"), type = tag(m, "TYPE"), dest = tag(m, "DEST"), body = tag(m, "BODY");
		if (!tag(m, "PASS").equals(account.get(user))) {
			return reply(false, it ? "Utente o password errati" : "Wrong user or password");
		}
		if (type.equals("TextSMS")) {
			if (!dest.matches("\\+?\\d{6,15}")) {
				return reply(false, it ? "Numero del destinatario non valido" : "Invalid destination number");
			}
			if (body.isEmpty() || body.length() > 160) {
				return reply(false, it ? "Il testo deve avere da 1 a 160 caratteri" : "The text must have 1 to 160 characters");
			}
			String quando = (tag(m, "DELAYED_DATE") + " " + tag(m, "DELAYED_TIME")).trim();
			System.out.println("SMS to " + dest + " from " + (tag(m, "ANON").equals("1") ? "anonymous" : user)
					+ (tag(m, "FLASH").equals("1") ? ", flash" : "") + (quando.isEmpty() ? "" : ", at " + quando) + ": " + body);
			if (quando.isEmpty()) {
				return reply(true, (it ? "Messaggio inviato a " : "Message sent to ") + dest);
			}
			return reply(true, (it ? "Messaggio a " + dest + " programmato per " : "Message to " + dest + " scheduled for ") + quando);
		}
		if (type.equals("Lookup")) {
			String numero = dest.startsWith("+39") ? dest.substring(3) : dest;
			String operatore = numero.matches("\\d{6,15}") ? OPERATORI.get(numero.substring(0, 2)) : null;
			return operatore == null ? reply(false, it ? "Numero sconosciuto" : "Unknown number") : reply(true, dest + ": " + operatore);
		}
		if (type.equals("Suggestion")) {
			if (body.isEmpty()) {
				return reply(false, it ? "Il suggerimento e' vuoto" : "The suggestion is empty");
			}
			System.out.println("Suggestion from " + user + ": " + body);
			return reply(true, it ? "Grazie per il suggerimento" : "Thank you for your suggestion");
		}
		return reply(false, it ? "Richiesta sconosciuta" : "Unknown request");
	}
}
