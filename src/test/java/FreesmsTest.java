/*
 * Runs Freesms headless in MicroEmulator against the gateway stub, which is started as a separate
 * JVM with the single account mario=segreta on port 8999. Each test fills the screens' fields
 * directly, calls commandAction as a key press would, and waits for a new Alert whose text and
 * type it checks. errori stops the gateway to check the unreachable case, then plays a
 * hand-written gateway on the same port. It restarts the stub at the end so that later tests still
 * find it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class FreesmsTest {
	static Process gateway;
	static Freesms app;
	/**
	 * Last alert returned by esegui; each reply builds a new Alert, so comparing against this one
	 * tells a fresh reply from an alert left on screen by an earlier call.
	 */
	static Alert ultimo;

	/**
	 * Runs the stub's source file directly with the java launcher and polls the port every 100 ms;
	 * on the 101st failed connection, after about ten seconds, the last IOException is thrown.
	 */
	static void avviaGateway() throws Exception {
		gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SmsGateway.java", "mario=segreta")
				.inheritIO().start();
		for (int i = 0;; i++) {
			try {
				new Socket("localhost", 8999).close();
				return;
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@BeforeClass
	public static void avvia() throws Exception {
		avviaGateway();
		Headless.main(new String[] { "--usesystemclassloader", "Freesms" });
		app = (Freesms) MIDletBridge.getCurrentMIDlet();
		// Waits up to ten seconds for startApp to show the settings form before any test uses the
		// app.
		for (int i = 0; i < 100 && app.getDisplay().getCurrent() != app.impostazioni; i++) {
			Thread.sleep(100);
		}
		assertSame(app.impostazioni, app.getDisplay().getCurrent());
	}

	@AfterClass
	public static void ferma() {
		gateway.destroy();
	}

	/**
	 * lingua 0 picks IT and 1 picks EN; a null ritardo clears the date field so that no delay is
	 * sent. The body is always "Ciao" and the number always 3331234567, which the stub maps to TIM
	 * by its "33" prefix.
	 */
	static Alert esegui(Command comando, String password, int lingua, Date ritardo) throws Exception {
		app.utente.setString("mario");
		app.password.setString(password);
		app.destinatario.setString("3331234567");
		app.lingua.setSelectedIndex(lingua, true);
		app.invioRitardato.setDate(ritardo);
		app.textBox1.setString("Ciao");
		app.commandAction(comando, app.textBox1);
		for (int i = 0; i < 100; i++) {
			Displayable d = app.getDisplay().getCurrent();
			if (d instanceof Alert && d != ultimo) {
				return ultimo = (Alert) d;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no alert");
	}

	/**
	 * Binds port 8999 itself, so the stub must be stopped first. It reads the request once, then
	 * sends each element of parti in turn, 300 ms apart, so a reply split across reads can be
	 * checked. With no parti, the connection closes without any data.
	 */
	static Alert risponde(Command comando, String... parti) throws Exception {
		try (ServerSocket server = new ServerSocket(8999)) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					s.getInputStream().read(new byte[5000]);
					for (String p : parti) {
						s.getOutputStream().write(p.getBytes());
						Thread.sleep(300);
					}
				} catch (Exception e) {
				}
			}).start();
			// The server socket stays open only until esegui has its alert.
			return esegui(comando, "segreta", 0, null);
		}
	}

	static void verifica(AlertType tipo, String testo, Alert a) {
		assertEquals(testo, a.getString());
		assertSame(tipo, a.getType());
	}

	@Test
	public void invia() throws Exception {
		verifica(AlertType.CONFIRMATION, "Messaggio inviato a 3331234567", esegui(app.inviaCmd, "segreta", 0, null));
	}

	@Test
	public void lookup() throws Exception {
		verifica(AlertType.CONFIRMATION, "3331234567: TIM", esegui(app.lookupCmd, "segreta", 0, null));
	}

	@Test
	public void suggerimento() throws Exception {
		verifica(AlertType.CONFIRMATION, "Grazie per il suggerimento", esegui(app.suggerimentoCmd, "segreta", 0, null));
	}

	@Test
	public void invioRitardatoEInglese() throws Exception {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.DECEMBER, 24, 9, 30);
		verifica(AlertType.CONFIRMATION, "Messaggio a 3331234567 programmato per 24/12/2026 09:30",
				esegui(app.inviaCmd, "segreta", 0, c.getTime()));
		verifica(AlertType.CONFIRMATION, "Message sent to 3331234567", esegui(app.inviaCmd, "segreta", 1, null));
	}

	@Test
	public void errori() throws Exception {
		// A wrong password yields the stub's Italian error text, with the ERROR type because the
		// result is KO.
		verifica(AlertType.ERROR, "Utente o password errati", esegui(app.inviaCmd, "sbagliata", 0, null));
		gateway.destroy();
		gateway.waitFor();
		try {
			// With nothing listening on the port, the test expects an alert titled Invalid
			// Address.
			assertEquals("Invalid Address", esegui(app.inviaCmd, "segreta", 0, null).getTitle());
			verifica(AlertType.CONFIRMATION, "Messaggio inviato",
					risponde(app.inviaCmd, "<REPLY><RESULT>OK</RESULT><TE", "XT>Messaggio inviato</TEXT></REPLY>"));
			for (Command c : new Command[] { app.inviaCmd, app.lookupCmd, app.suggerimentoCmd }) {
				// An empty reply has no tags, so mostraRisposta shows it whole: empty text and the
				// ERROR type.
				verifica(AlertType.ERROR, "", risponde(c));
			}
		} finally {
			avviaGateway();
		}
	}
}
