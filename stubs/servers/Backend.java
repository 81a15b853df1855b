// Stand-in for the app's backend and its video host (see LocalServers): the code-database pages
// (progress, attempts, messages, posts, likes, publishing, ratings, credits, purchases, crash
// reports), the contact form, the announcements, the lesson data files of stubs/data, the editor
// page /ace/ezide.php and the lesson videos. What users send is kept in memory while it runs;
// what nobody answers here is written to received.txt in the servers' work folder.
package servers;

import static servers.LocalServers.params;
import static servers.LocalServers.quote;
import static servers.LocalServers.send;
import static servers.LocalServers.sendFile;
import static servers.LocalServers.sendJson;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class Backend implements LocalServers.Handler {
    /** Credits a user gets every day before any upgrade. */
    static final int DAILY_CREDITS = 20;

    final Path data;
    final Map<String, Set<String>> completedLessons = new HashMap<>();
    final Map<String, Integer> failedAttempts = new HashMap<>();
    final Map<String, Deque<String>> messagesForUsers = new HashMap<>();
    final Map<String, Map<String, String>> progress = new HashMap<>();
    final Map<String, String[]> purchases = new HashMap<>();
    final Map<String, int[]> credits = new HashMap<>();
    final Map<String, String[]> publishedCode = new HashMap<>();
    final List<Post> posts = new ArrayList<>();
    /** What users sent that nobody answers here: syntax errors, ratings, messages, crash reports. */
    final Path receivedLog;
    String announcement = "";
    String discountEnd = "";

    static class Post {
        final int id;
        final String userId, author, message, language, module;
        final Set<String> likedBy = new HashSet<>();

        Post(int id, Map<String, String> p) {
            this.id = id;
            userId = p.get("user_id");
            author = p.get("author");
            message = p.get("message");
            language = p.get("language");
            module = p.get("module");
        }
    }

    Backend(Path data, Path work) {
        this.data = data;
        receivedLog = work.resolve("received.txt");
    }

    private synchronized void receive(String page, Map<String, String> p) throws IOException {
        Files.writeString(receivedLog, page + " " + p + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @Override
    public synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/videos/")) {
            sendFile(exchange, data.resolve("videos"), path.substring("/videos/".length()));
        } else if (path.equals("/ace/ezide.php")) {
            editorPage(exchange, params(exchange).get("project"));
        } else if (path.startsWith("/ezcoder/app/")) {
            app(exchange, path.substring("/ezcoder/app/".length()), params(exchange));
        } else if (path.startsWith("/ezcoder/code/") && publishedCode.containsKey(path.substring(14))) {
            String[] code = publishedCode.get(path.substring(14));
            send(exchange, 200, code[1].equals("html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8",
                    code[0].getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/ezcoder/photos/")) {
            sendFile(exchange, data.resolve("photos"), "default.png");
        } else if (path.startsWith("/ezcoder/")) {
            // data files (programs, projects, challenges, activities) and the backup video folder
            sendFile(exchange, data, path.substring("/ezcoder/".length()));
        } else {
            LocalServers.notFound(exchange);
        }
    }

    private void app(HttpExchange exchange, String page, Map<String, String> p) throws IOException {
        String user = p.getOrDefault("user_id", "");
        switch (page) {
            case "code-database/get_completed.php":
                send(exchange, completedLessons.getOrDefault(user, Collections.emptySet()).stream()
                        .map(id -> id + ",").collect(Collectors.joining()));
                break;
            case "code-database/lesson_complete.php":
                completedLessons.computeIfAbsent(user, u -> new LinkedHashSet<>()).add(p.get("lesson_id"));
                sendJson(exchange, "success", 1, "message", "Lesson completed");
                break;
            case "code-database/failed_attempt.php":
                sendJson(exchange, "success", 1, "attempts", failedAttempts.merge(user + ":" + p.get("lesson_id"), 1, Integer::sum));
                break;
            case "code-database/update_promocode.php":
                List<String> codes = Files.readAllLines(data.resolve("promocodes.txt"));
                if (codes.contains(p.getOrDefault("promocode", "").trim())) {
                    sendJson(exchange, "success", 1, "message", "Promo code accepted");
                } else {
                    sendJson(exchange, "success", 0, "message", "Invalid promo code");
                }
                break;
            case "code-database/update_completion_progress.php":
                progress.put(user, p);
                sendJson(exchange, "success", 1, "progress", Integer.parseInt(p.get("progress")));
                break;
            case "code-database/get_challenges.php":
                send(exchange, challenges(p.getOrDefault("lang", "java")));
                break;
            case "code-database/update_messages.php":
                messages(exchange, user, p);
                break;
            case "code-database/update_posts.php":
                Post post = new Post(posts.size() + 1, p);
                posts.add(post);
                sendJson(exchange, "success", 1, "message", "Post shared", "id", post.id);
                break;
            case "code-database/get_post.php":
                getPost(exchange, user, p);
                break;
            case "code-database/update_likes.php":
                Post liked = posts.get(Integer.parseInt(p.get("post_id")) - 1);
                if ("add".equals(p.get("action"))) {
                    liked.likedBy.add(user);
                } else {
                    liked.likedBy.remove(user);
                }
                sendJson(exchange, "success", 1, "likes", liked.likedBy.size());
                break;
            case "code-database/publish_code.php":
                publishedCode.put(p.get("code_id"), new String[]{p.get("data"), p.get("language")});
                sendJson(exchange, "success", 1, "message", "https://" + host(exchange) + "/ezcoder/code/" + p.get("code_id"));
                break;
            case "code-database/get_credits.php":
            case "code-database/use_credits.php":
            case "code-database/update_credit_bonus.php":
                credits(exchange, user, p);
                break;
            case "code-database/get_purchases.php":
            case "code-database/update_purchases.php":
                if (p.containsKey("product")) {
                    purchases.put(user, new String[]{p.get("product"), p.get("order_id")});
                }
                String[] purchase = purchases.get(user);
                sendJson(exchange, "success", 1, "paid", purchase != null, "product", purchase != null ? purchase[0] : "");
                break;
            case "code-database/update_syntax_errors.php":
            case "code-database/add_rating.php":
            case "code-database/ecoder_crash_report.php":
            case "contact-form-handler.php":
                receive(page, p);
                sendJson(exchange, "success", 1, "message", "Received");
                break;
            case "announcements/android":
                // the announcement is set by posting its text, and read by getting it
                if (p.containsKey("text")) {
                    announcement = p.get("text");
                }
                send(exchange, announcement);
                break;
            case "announcements/discount-android":
                // the end of a discount, in seconds since 1970, set in the same way
                if (p.containsKey("time")) {
                    discountEnd = p.get("time");
                }
                send(exchange, discountEnd);
                break;
            default:
                LocalServers.notFound(exchange);
        }
    }

    /**
     * A user's message to support (it has a "message"), support's reply to a user ("reply_to"),
     * or, with only the user's id, the check for a reply: each reply is answered once.
     */
    private void messages(HttpExchange exchange, String user, Map<String, String> p) throws IOException {
        if (p.containsKey("reply_to")) {
            messagesForUsers.computeIfAbsent(p.get("reply_to"), u -> new ArrayDeque<>()).add(p.get("message"));
            sendJson(exchange, "success", 1, "message", "Reply queued");
        } else if (p.containsKey("message")) {
            receive("update_messages.php", p);
            sendJson(exchange, "success", 1, "message", "Message received");
        } else {
            Deque<String> waiting = messagesForUsers.getOrDefault(user, new ArrayDeque<>());
            if (waiting.isEmpty()) {
                sendJson(exchange, "success", 0, "message", "No new messages");
            } else {
                sendJson(exchange, "success", 1, "message", waiting.poll());
            }
        }
    }

    /** The newest post by another user on the module, with at least min_likes likes. */
    private void getPost(HttpExchange exchange, String user, Map<String, String> p) throws IOException {
        int minLikes = Integer.parseInt(p.getOrDefault("min_likes", "0"));
        for (int i = posts.size() - 1; i >= 0; i--) {
            Post post = posts.get(i);
            if (!post.userId.equals(user) && post.module.equals(p.get("module"))
                    && post.language.equals(p.get("lang")) && post.likedBy.size() >= minLikes) {
                sendJson(exchange, "success", 1, "id", String.valueOf(post.id), "author", post.author,
                        "post", post.message, "likes", post.likedBy.size(), "isLiked", post.likedBy.contains(user),
                        "photo", "https://" + host(exchange) + "/ezcoder/photos/" + post.userId + ".png");
                return;
            }
        }
        sendJson(exchange, "success", 0, "message", "No posts yet");
    }

    /** Credits: {daily credits, used today, the day they were used}; they renew every day. */
    private void credits(HttpExchange exchange, String user, Map<String, String> p) throws IOException {
        int today = (int) LocalDate.now().toEpochDay();
        int[] account = credits.computeIfAbsent(user, u -> new int[]{DAILY_CREDITS, 0, today});
        if (account[2] != today) {
            account[1] = 0;
            account[2] = today;
        }
        account[0] += Integer.parseInt(p.getOrDefault("bonus", "0"));
        account[1] += Integer.parseInt(p.getOrDefault("credits", "0"));
        sendJson(exchange, "success", 1, "max", account[0], "remaining", Math.max(0, account[0] - account[1]));
    }

    /** The challenges of a language, "id#@title#@difficulty" each, separated by "</br>". */
    private String challenges(String language) throws IOException {
        Pattern field = Pattern.compile("\"(language|title|difficulty)\"\\s*:\\s*\"([^\"]*)\"");
        List<String> list = new ArrayList<>();
        try (Stream<Path> files = Files.list(data.resolve("challenges"))) {
            for (Path file : files.sorted().collect(Collectors.toList())) {
                Map<String, String> values = new HashMap<>();
                Matcher m = field.matcher(Files.readString(file));
                while (m.find()) {
                    values.put(m.group(1), m.group(2));
                }
                if (language.equals(values.get("language"))) {
                    list.add(file.getFileName().toString().replace(".json", "") + "#@" + values.get("title") + "#@" + values.get("difficulty"));
                }
            }
        }
        return String.join("</br>", list);
    }

    /** The editor page; with a project, it opens on the project's source code. */
    private void editorPage(HttpExchange exchange, String project) throws IOException {
        String code = quote("");
        Path projectFile = data.resolve("projects").resolve(project + ".json");
        if (project != null && Files.isRegularFile(projectFile)) {
            // the project's "sourceCode", still a JSON string, which the page's script reads as is
            Matcher m = Pattern.compile("\"sourceCode\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")").matcher(Files.readString(projectFile));
            if (m.find()) {
                code = m.group(1);
            }
        }
        String page = Files.readString(data.resolve("ace/ezide.html")).replace("\"{{INITIAL_CODE}}\"", code);
        send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String host(HttpExchange exchange) {
        return exchange.getRequestHeaders().getFirst("Host").replace(":443", "");
    }
}
