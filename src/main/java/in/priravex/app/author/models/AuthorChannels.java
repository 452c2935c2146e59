package in.priravex.app.author.models;

import in.priravex.app.listen.models.Channel;

import java.util.HashMap;

/**
 * One entry of the authoredChannels reply: the Authors row of the saved profile and the Channel it
 * authors.
 */
public class AuthorChannels {

    private Author author;
    private Channel channel;

    public static String AUTHOR = "author";
    public static String CHANNEL = "channel";

    public AuthorChannels(HashMap<String, Object> map) {
        this.author = (Author) map.get(AUTHOR);
        this.channel = (Channel) map.get(CHANNEL);
    }

    public Author getAuthor() {
        return author;
    }

    public Channel getChannel() {
        return channel;
    }
}
