// Stand-in for the backend's calls of one page-element family (see PageCalls); its data is feed.json.
package com.obberex.standin;

import static com.obberex.standin.StandInServer.fail;
import static com.obberex.standin.StandInServer.need;
import static com.obberex.standin.StandInServer.ok;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The community feeds of feed.json ("feeds"): posts, comments and likes are shared by all members and change in memory;
 * a member sees which posts and comments are his and what he likes. Photos of new posts are kept here and served
 * without a session, since the SDK's image loader sends no cookie.
 */
class FeedCalls implements PageCalls.Family {
    private static final String IMAGES = "/api/v3/feedImage/", RECENT = "RECENT ACTIVITY", TRENDING = "TRENDING";
    private static final int PAGE = 10;
    /** post id -> photo */
    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final JSONObject data, feeds;
    private int lastID = 4500;

    FeedCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "feed.json");
        feeds = data.getJSONObject("feeds");
        long now = System.currentTimeMillis();
        for (Iterator<String> k = feeds.keys(); k.hasNext(); ) {
            String feedID = k.next();
            JSONArray posts = feeds.getJSONObject(feedID).getJSONArray("posts");
            for (int i = 0; i < posts.length(); i++) {
                JSONObject p = posts.getJSONObject(i).put("feedID", feedID);
                p.put("time", now - 60_000L * p.getLong("minutesAgo"));
                for (int c = 0; c < p.getJSONArray("comments").length(); c++) {
                    JSONObject comment = p.getJSONArray("comments").getJSONObject(c).put("postID", p.getString("postID"));
                    comment.put("time", now - 60_000L * comment.getLong("minutesAgo"));
                }
            }
        }
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        JSONObject m = r.member, d = new JSONObject();
        String user = m.getString("username");
        switch (name) {
            case "getPageLayoutElement":
                JSONObject e = element(data.getJSONObject("pages"), need(r, "pageLayoutElementID"));
                if (e == null) return null;
                JSONObject state = new JSONObject(need(r, "elementsStates")).optJSONObject(e.getString("layoutElementID"));
                e = new JSONObject(e.toString());
                if (state != null) e.put("sortType", state.getString("sortType"));
                render(e, m);
                d.put("layoutElement", e);
                break;
            case "getFeedPosts":
                List<JSONObject> posts = posts(feed(need(r, "feedID")), need(r, "sortType"), Double.parseDouble(need(r, "initialPostTimestamp")));
                JSONArray page = new JSONArray();
                for (int i = Integer.parseInt(need(r, "offset")); i < posts.size() && page.length() < PAGE; i++) page.put(showPost(posts.get(i), user));
                d.put("posts", page);
                break;
            case "getFeedComments":
                JSONArray all = post(need(r, "postID")).getJSONArray("comments"), comments = new JSONArray();
                for (int i = Integer.parseInt(need(r, "offset")); i < all.length() && comments.length() < PAGE; i++) {
                    comments.put(showComment(all.getJSONObject(i), user));
                }
                d.put("comments", comments);
                break;
            case "addFeedPost":
                JSONObject feed = feed(need(r, "feedID"));
                String text = r.p.getOrDefault("postText", "").trim(), photo = r.p.get("newAttachments");
                byte[] image = photo == null ? null : Base64.getDecoder().decode(photo);
                if (image != null && StandInServer.imageType(image) == null) return fail("invalidParameter", "The attachment is not a photo.");
                if (text.isEmpty() && image == null) return fail("invalidParameter", "Write something or add a photo.");
                JSONObject post = new JSONObject().put("postID", String.valueOf(++lastID)).put("feedID", need(r, "feedID"))
                        .put("poster", user).put("posterName", name(m)).put("time", System.currentTimeMillis()).put("text", text)
                        .put("likedBy", new JSONArray()).put("comments", new JSONArray());
                if (image != null) {
                    images.put(post.getString("postID"), image);
                    post.put("imageURLs", new JSONArray().put(r.origin + IMAGES + post.getString("postID") + "/"));
                }
                feed.getJSONArray("posts").put(post);
                d.put("post", showPost(post, user));
                break;
            case "deleteFeedPost":
                JSONObject mine = post(need(r, "postID"));
                if (!user.equals(mine.getString("poster"))) return fail("invalidParameter", "You can delete only your own posts.");
                remove(feeds.getJSONObject(mine.getString("feedID")).getJSONArray("posts"), mine);
                images.remove(mine.getString("postID"));
                break;
            case "addFeedComment":
                JSONObject on = post(need(r, "postID"));
                JSONObject comment = new JSONObject().put("commentID", String.valueOf(++lastID)).put("postID", on.getString("postID"))
                        .put("commenter", user).put("commenterName", name(m)).put("time", System.currentTimeMillis())
                        .put("text", need(r, "commentText").trim()).put("likedBy", new JSONArray());
                if (r.p.containsKey("commentID")) comment.put("repliedTo", comment(need(r, "commentID"), on).getString("commenterName"));
                on.getJSONArray("comments").put(comment);
                d.put("comment", showComment(comment, user));
                break;
            case "deleteFeedComment":
                JSONObject own = comment(need(r, "commentID"), null);
                if (!user.equals(own.getString("commenter"))) return fail("invalidParameter", "You can delete only your own comments.");
                remove(post(own.getString("postID")).getJSONArray("comments"), own);
                break;
            case "addFeedSentiment":
            case "deleteFeedSentiment":
                JSONObject liked = r.p.containsKey("postID") ? post(need(r, "postID")) : null;
                if (r.p.containsKey("commentID")) liked = comment(need(r, "commentID"), liked);
                if (liked == null) return fail("invalidParameter", "Missing parameter: postID");
                JSONArray types = feeds.getJSONObject(post(liked.getString("postID")).getString("feedID")).getJSONArray("sentimentTypeData");
                boolean known = false;
                for (int i = 0; i < types.length(); i++) known |= types.getJSONObject(i).getString("type").equals(need(r, "sentimentType"));
                if (!known) return fail("invalidParameter", "Unknown sentiment: " + r.p.get("sentimentType"));
                int at = index(liked.getJSONArray("likedBy"), user);
                if (name.startsWith("add") == at >= 0) return fail("invalidParameter", at >= 0 ? "You already like this." : "You do not like this.");
                if (at >= 0) liked.getJSONArray("likedBy").remove(at);
                else liked.getJSONArray("likedBy").put(user);
                d.put("sentiments", sentiments(liked, user));
                break;
            default:
                return null;
        }
        return ok(d);
    }

    /** A feed element shows the first page of its feed's posts as this member sees them. */
    @Override
    public void render(JSONObject e, JSONObject m) throws JSONException {
        if (!"FeedLayoutElement".equals(e.optString("layoutElementType"))) return;
        JSONObject feed = feeds.getJSONObject(e.getString("feedID"));
        double now = System.currentTimeMillis() / 1000.0;
        List<JSONObject> posts = posts(feed, e.getString("sortType"), now);
        JSONArray page = new JSONArray();
        for (int i = 0; i < posts.size() && i < PAGE; i++) page.put(showPost(posts.get(i), m.getString("username")));
        e.put("userName", name(m)).put("userAvatarURL", "").put("sentimentTypeData", feed.getJSONArray("sentimentTypeData"))
                .put("initialPostTimestamp", now).put("postCount", posts.size()).put("posts", page);
    }

    /** Answers a request for a post's photo; false when the path is not one. */
    static boolean serveImage(HttpExchange ex, String path) throws IOException {
        if (!path.startsWith(IMAGES)) return false;
        byte[] image = images.get(StandInServer.strip(path.substring(IMAGES.length())));
        StandInServer.sendFile(ex, image, image == null ? null : StandInServer.imageType(image));
        return true;
    }

    private JSONObject feed(String id) {
        if (!feeds.has(id)) throw new IllegalArgumentException("Feed not found.");
        return feeds.optJSONObject(id);
    }

    /** The feed's posts made before the time (seconds), newest activity or most liked and commented first. */
    private static List<JSONObject> posts(JSONObject feed, String sort, double before) throws JSONException {
        if (!sort.equals(RECENT) && !sort.equals(TRENDING)) throw new IllegalArgumentException("Unknown sortType: " + sort);
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = feed.getJSONArray("posts");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getLong("time") <= before * 1000) out.add(all.getJSONObject(i));
        Comparator<JSONObject> recent = Comparator.comparingLong(FeedCalls::activity);
        out.sort((sort.equals(RECENT) ? recent : Comparator.comparingInt(FeedCalls::reactions).thenComparing(recent)).reversed());
        return out;
    }

    private static long activity(JSONObject p) {
        JSONArray c = p.optJSONArray("comments");
        return c.length() == 0 ? p.optLong("time") : Math.max(p.optLong("time"), c.optJSONObject(c.length() - 1).optLong("time"));
    }

    private static int reactions(JSONObject p) {
        return p.optJSONArray("likedBy").length() + p.optJSONArray("comments").length();
    }

    private JSONObject post(String id) throws JSONException {
        for (Iterator<String> k = feeds.keys(); k.hasNext(); ) {
            JSONArray posts = feeds.getJSONObject(k.next()).getJSONArray("posts");
            for (int i = 0; i < posts.length(); i++) if (posts.getJSONObject(i).getString("postID").equals(id)) return posts.getJSONObject(i);
        }
        throw new IllegalArgumentException("Post not found.");
    }

    /** The comment, on the given post when one is given. */
    private JSONObject comment(String id, JSONObject on) throws JSONException {
        for (Iterator<String> k = feeds.keys(); k.hasNext(); ) {
            JSONArray posts = feeds.getJSONObject(k.next()).getJSONArray("posts");
            for (int i = 0; i < posts.length(); i++) {
                JSONArray comments = posts.getJSONObject(i).getJSONArray("comments");
                for (int c = 0; c < comments.length(); c++) {
                    if (comments.getJSONObject(c).getString("commentID").equals(id) && (on == null || on == posts.getJSONObject(i))) {
                        return comments.getJSONObject(c);
                    }
                }
            }
        }
        throw new IllegalArgumentException("Comment not found.");
    }

    private static JSONObject element(JSONObject pages, String id) throws JSONException {
        for (Iterator<String> k = pages.keys(); k.hasNext(); ) {
            JSONArray list = pages.getJSONObject(k.next()).getJSONArray("layoutElements");
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("layoutElementID").equals(id)) return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject showPost(JSONObject p, String user) throws JSONException {
        JSONArray comments = p.getJSONArray("comments"), first = new JSONArray();
        for (int i = 0; i < comments.length() && i < PAGE; i++) first.put(showComment(comments.getJSONObject(i), user));
        return new JSONObject().put("postID", p.getString("postID")).put("posterName", p.getString("posterName")).put("posterAvatarURL", "")
                .put("postTimeDescription", ago(p.getLong("time"))).put("text", p.getString("text")).put("imageURLs", p.optJSONArray("imageURLs"))
                .put("commentCount", comments.length()).put("comments", first).put("userCreatedPost", user.equals(p.getString("poster")))
                .put("sentiments", sentiments(p, user));
    }

    private static JSONObject showComment(JSONObject c, String user) throws JSONException {
        return new JSONObject().put("commentID", c.getString("commentID")).put("commenterName", c.getString("commenterName"))
                .put("commenterAvatarURL", "").put("commentTimeDescription", ago(c.getLong("time")))
                .put("commentRepliedToName", c.optString("repliedTo")).put("text", c.getString("text"))
                .put("userCreatedComment", user.equals(c.getString("commenter"))).put("sentiments", sentiments(c, user));
    }

    private static JSONArray sentiments(JSONObject liked, String user) throws JSONException {
        JSONArray by = liked.getJSONArray("likedBy");
        return new JSONArray().put(new JSONObject().put("userExpressedSentiment", index(by, user) >= 0).put("count", by.length()));
    }

    private static String ago(long time) {
        long min = (System.currentTimeMillis() - time) / 60_000;
        return min < 1 ? "Just now" : min < 60 ? min + " min ago" : min < 1440 ? min / 60 + " h ago" : min / 1440 + " d ago";
    }

    private static String name(JSONObject m) throws JSONException {
        return m.getString("firstName") + " " + m.getString("lastName");
    }

    private static int index(JSONArray a, String value) {
        for (int i = 0; i < a.length(); i++) if (value.equals(a.optString(i))) return i;
        return -1;
    }

    private static void remove(JSONArray a, JSONObject o) {
        for (int i = a.length() - 1; i >= 0; i--) if (a.opt(i) == o) a.remove(i);
    }
}
