/*
 * Holds a DNS message's header id and flags plus its question, answer and authority sections,
 * either parsed from a datagram or built for sending. parse reads the sections in wire order
 * through one DnsInputStream, and toByteArray writes them back through DnsOutputStream.
 */
package com.inet.mdns;

import com.inet.mdns.record.Record;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DnsMessage {

	private int id;
	private int flags;
	private List<DnsQuestion> questions;
	private List<Record> answers;
	private List<Record> authorities;

	public DnsMessage() {
		this.questions = new ArrayList<>();
		this.answers = new ArrayList<>();
		this.authorities = new ArrayList<>();
	}

	/**
	 * The additional section is never read. Any read error ends parsing quietly and returns the
	 * sections read so far, so a truncated or malformed datagram yields a partial message rather
	 * than an exception. Records for which readRecord returns null are dropped.
	 */
	public static DnsMessage parse(byte[] buffer, int length) {
		DnsMessage message = new DnsMessage();
		DnsInputStream in = new DnsInputStream(buffer, 0, length);
		try {
			message.id = in.readUnsignedShort();
			message.flags = in.readUnsignedShort();
			int questionCount = in.readUnsignedShort();
			int answerCount = in.readUnsignedShort();
			int authorityCount = in.readUnsignedShort();
			// additional record count, not evaluated
			in.readUnsignedShort();

			for (int i = 0; i < questionCount; i++) {
				DnsQuestion record = new DnsQuestion(in.readName(), in.readUnsignedShort(), in.readUnsignedShort());
				message.questions.add(record);
			}

			for (int i = 0; i < answerCount; i++) {
				Record record = Record.readRecord(in);
				if (record != null) {
					message.answers.add(record);
				}
			}

			for (int i = 0; i < authorityCount; i++) {
				Record record = Record.readRecord(in);
				if (record != null) {
					message.authorities.add(record);
				}
			}

		} catch (IOException | RuntimeException e) {
		}
		return message;
	}

	/**
	 * Header counts come from the list sizes, and a message built here keeps id 0 unless parsed.
	 * Names are written in full, without compression.
	 */
	public byte[] toByteArray() {
		DnsOutputStream out = new DnsOutputStream();
		out.writeShort(this.id);
		out.writeShort(this.flags);
		out.writeShort(this.questions.size());
		out.writeShort(this.answers.size());
		out.writeShort(this.authorities.size());
		// The additional count is always 0, because this class keeps no additional section.
		out.writeShort(0);

		for (DnsQuestion question : this.questions) {
			question.writeTo(out);
		}
		for (Record record : this.answers) {
			record.writeTo(out);
		}
		for (Record record : this.authorities) {
			record.writeTo(out);
		}
		return out.toByteArray();
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	@Override
	public String toString() {
		return "Q:" + this.questions + "   A: " + this.answers + "   AA: " + this.authorities;
	}

	public void addAnswers(ArrayList<Record> responseRecords) {
		this.answers.addAll(responseRecords);
	}

	public List<DnsQuestion> getQuestions() {
		return questions;
	}

	List<Record> getAnswers() {
		return answers;
	}

	List<Record> getAuthorities() {
		return authorities;
	}

}
