/*
 * Stand-in for the host app's TL schema classes: only the classes and fields that the feature set
 * and the server stand-in use, as plain classes.
 */
package org.telegram.tgnet;

import java.util.ArrayList;

/**
 * The classes here are plain field holders with no TL reading or serialising, unlike the app's TL
 * classes.
 */
public class TLRPC {

    public static class TL_error extends TLObject {
        public int code;
        public String text;
    }

    public static class Chat extends TLObject {
        public long id;
        public long access_hash;
        public String title;
        public String username;
    }

    public static class TL_channel extends Chat {
    }

    public static class InputPeer extends TLObject {
    }

    public static class TL_inputPeerChannel extends InputPeer {
        public long channel_id;
        public long access_hash;
    }

    public static class MessagesFilter extends TLObject {
    }

    public static class TL_inputMessagesFilterEmpty extends MessagesFilter {
    }

    public static class TL_inputMessagesFilterDocument extends MessagesFilter {
    }

    public static class Document extends TLObject {
        public long id;
        public long access_hash;
        public int dc_id;
        public long size;
        public String mime_type;
        public String file_name;
    }

    public static class MessageMedia extends TLObject {
        public Document document;
    }

    public static class MessageEntity extends TLObject {
        public int offset;
        public int length;
    }

    public static class TL_messageEntityCustomEmoji extends MessageEntity {
        public long document_id;
    }

    public static class Message extends TLObject {
        public int id;
        public String message;
        public ArrayList<MessageEntity> entities = new ArrayList<>();
        public MessageMedia media;
    }

    public static class messages_Messages extends TLObject {
        public ArrayList<Message> messages = new ArrayList<>();
    }

    public static class TL_messages_search extends TLObject {
        public InputPeer peer;
        public String q;
        public MessagesFilter filter;
        public int limit;
    }

    public static class TL_messages_getCustomEmojiDocuments extends TLObject {
        public ArrayList<Long> document_id = new ArrayList<>();
    }

    public static class help_AppUpdate extends TLObject {
    }

    public static class TL_help_noAppUpdate extends help_AppUpdate {
    }

    public static class TL_help_appUpdate extends help_AppUpdate {
        /**
         * The flags are only stored here, while in the app's class they also choose which optional
         * fields are read and written.
         */
        public int flags;
        public boolean can_not_skip;
        public String version;
        public String text;
        public Document document;
        public String url;
        public Document sticker;
    }

    public static class TL_birthday extends TLObject {
        public int day;
        public int month;
    }

    public static class UserFull extends TLObject {
        public TL_birthday birthday;
    }
}
