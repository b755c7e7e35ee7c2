/*
 * Gathers an SMS, a number lookup or a suggestion from two screens, hands it to a request object,
 * and shows the gateway's reply as an alert. The settings form and the message box both send their
 * commands to commandAction. For the three request commands, commandAction copies every field into
 * the shared string fields and starts a RichiestaSms, RichiestaLookup or RichiestaSuggerimento
 * with this app. A reply must be stored in reply before ParsingSms, ParsingLookUp or
 * ParsingSuggestion is called, because mostraRisposta reads it to pick the alert's text and type.
 */
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Freesms extends MIDlet implements CommandListener {
	/**
	 * Snapshot of the screens, taken in commandAction just before a request object is given this
	 * app; Flash and Anon hold "1" or "0".
	 */
	String us, pa, Dest, Body, testoSuggerimento, Linguastr, LangXml, Flash, Anon;
	String datainvio, orainvio, datainviodelay, orainviodelay, gmt, reply;

	/**
	 * Message body, at most 160 characters; it is also used as the suggestion text.
	 */
	TextBox textBox1 = new TextBox("Freesms", "", 160, TextField.ANY);
	Form impostazioni = new Form("Impostazioni");
	TextField utente = new TextField("Utente", "", 32, TextField.ANY);
	TextField password = new TextField("Password", "", 32, TextField.PASSWORD);
	TextField destinatario = new TextField("Destinatario", "", 20, TextField.PHONENUMBER);
	ChoiceGroup lingua = new ChoiceGroup("Lingua", ChoiceGroup.EXCLUSIVE, new String[] { "IT", "EN" }, null);
	ChoiceGroup opzioni = new ChoiceGroup("Opzioni", ChoiceGroup.MULTIPLE, new String[] { "Flash", "Anonimo" }, null);
	/**
	 * When no date is set, getDate gives null and the delayed date and time stay empty strings.
	 */
	DateField invioRitardato = new DateField("Invio ritardato", DateField.DATE_TIME);

	Command inviaCmd = new Command("Invia", Command.SCREEN, 1);
	Command lookupCmd = new Command("Lookup", Command.SCREEN, 2);
	Command suggerimentoCmd = new Command("Suggerimento", Command.SCREEN, 3);
	Command impostazioniCmd = new Command("Impostazioni", Command.SCREEN, 4);
	Command esciCmd = new Command("Esci", Command.EXIT, 5);
	Command okCmd = new Command("OK", Command.OK, 1);

	/**
	 * Both screens use this object as listener, so every command ends up in commandAction; the
	 * settings form carries only OK.
	 */
	public Freesms() {
		impostazioni.append(utente);
		impostazioni.append(password);
		impostazioni.append(destinatario);
		impostazioni.append(lingua);
		impostazioni.append(opzioni);
		impostazioni.append(invioRitardato);
		impostazioni.addCommand(okCmd);
		impostazioni.setCommandListener(this);
		textBox1.addCommand(inviaCmd);
		textBox1.addCommand(lookupCmd);
		textBox1.addCommand(suggerimentoCmd);
		textBox1.addCommand(impostazioniCmd);
		textBox1.addCommand(esciCmd);
		textBox1.setCommandListener(this);
	}

	Display getDisplay() {
		return Display.getDisplay(this);
	}

	protected void startApp() {
		// The app opens on the settings; OK then leads to the message box.
		getDisplay().setCurrent(impostazioni);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command c, Displayable d) {
		if (c == esciCmd) {
			notifyDestroyed();
		} else if (c == okCmd) {
			getDisplay().setCurrent(textBox1);
		} else if (c == impostazioniCmd) {
			getDisplay().setCurrent(impostazioni);
		} else {
			us = utente.getString();
			pa = password.getString();
			Dest = destinatario.getString();
			Body = textBox1.getString();
			testoSuggerimento = Body;
			Linguastr = lingua.getString(lingua.getSelectedIndex());
			LangXml = Linguastr;
			Flash = opzioni.isSelected(0) ? "1" : "0";
			Anon = opzioni.isSelected(1) ? "1" : "0";
			// The same Calendar is reused for the delayed time, which works because the current
			// date and time are already turned into strings by then.
			Calendar ora = Calendar.getInstance();
			datainvio = data(ora);
			// Only the current time gets a leading space; the delayed time does not.
			orainvio = " " + ora(ora);
			datainviodelay = "";
			orainviodelay = "";
			if (invioRitardato.getDate() != null) {
				ora.setTime(invioRitardato.getDate());
				datainviodelay = data(ora);
				orainviodelay = ora(ora);
			}
			// Integer division drops any fraction of an hour: an offset of 19800000 ms (5.5 h)
			// gives 5 and gmt "+5", zero gives "+0", and -18000000 gives "-5", with the minus sign
			// coming from the number itself.
			int ore = TimeZone.getDefault().getRawOffset() / 3600000;
			gmt = (ore < 0 ? "" : "+") + ore;
			// A new request object is made and started for every press.
			if (c == inviaCmd) {
				new RichiestaSms(this).start();
			} else if (c == lookupCmd) {
				new RichiestaLookup(this).start();
			} else {
				new RichiestaSuggerimento(this).start();
			}
		}
	}

	/**
	 * Pads 0 to 9 with a leading zero, so 7 gives "07" and 12 stays "12".
	 */
	private static String dueCifre(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	/**
	 * Calendar.MONTH counts from 0, so December (11) is written as 12, giving dd/MM/yyyy.
	 */
	private static String data(Calendar c) {
		return dueCifre(c.get(Calendar.DAY_OF_MONTH)) + "/" + dueCifre(c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
	}

	/**
	 * Uses the 24-hour field, so 9:30 in the morning gives "09:30".
	 */
	private static String ora(Calendar c) {
		return dueCifre(c.get(Calendar.HOUR_OF_DAY)) + ":" + dueCifre(c.get(Calendar.MINUTE));
	}

	void ParsingSms() {
		mostraRisposta("SMS");
	}

	void ParsingLookUp() {
		mostraRisposta("Lookup");
	}

	void ParsingSuggestion() {
		mostraRisposta("Suggestion");
	}

	/**
	 * Shows the part between <TEXT> and </TEXT>, found with plain indexOf; 6 is the length of
	 * "<TEXT>", so "<TEXT>Ciao</TEXT>" gives "Ciao". If either tag is missing or they are in the
	 * wrong order, the whole reply is shown, so an empty reply gives an empty alert.
	 */
	private void mostraRisposta(String titolo) {
		int i = reply.indexOf("<TEXT>"), j = reply.indexOf("</TEXT>");
		String testo = i < 0 || j < i ? reply : reply.substring(i + 6, j);
		// Only the exact text <RESULT>OK</RESULT> counts as success; anything else, including a
		// reply with no tags, gives an error alert.
		AlertType tipo = reply.indexOf("<RESULT>OK</RESULT>") >= 0 ? AlertType.CONFIRMATION : AlertType.ERROR;
		Alert a = new Alert(titolo, testo, null, tipo);
		// The alert stays until the user dismisses it, and then the message box is shown, not
		// whatever screen was current before.
		a.setTimeout(Alert.FOREVER);
		getDisplay().setCurrent(a, textBox1);
	}
}
