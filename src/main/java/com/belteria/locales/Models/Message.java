/*
 * Holds one chat message: its text or image link, the sender's uid and the sender's name, written
 * with setValue and read back through the empty constructor and the getters.
 */
package com.belteria.locales.Models;

/**
 * One chat message as stored under Chats/<a>/<b>/<push id>. The stored keys follow the getters.
 */
public class Message {
    private String message, sender_id, sender_name;

    // FirebaseListAdapter reads each stored message back through this constructor.
    public Message() {
    }

    /**
     * Used when sending; the tests also build the peer's messages this way before pushing them.
     */
    public Message(String message, String sender_id, String sender_name) {
        this.message = message;
        this.sender_id = sender_id;
        this.sender_name = sender_name;
    }

    public String getMessage() {
        return message;
    }

    public String getSender_id() {
        return sender_id;
    }

    public String getSender_name() {
        return sender_name;
    }
}
