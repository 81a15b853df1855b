// Plain stand-in for the AI service (http://api.example:5117, see LocalServers): no model can be
// had, so each answer is computed from the request itself.
//   /ask               a web page built around the code in the prompt, in the prompt's colours
//   /web_code_check_ai {"result":"wrong"} unless every line of the correct code is in the user's
//                      (spaces, case and "public" aside)
//   /code_hint_ai, /web_code_hint_ai  a hint: the first line of the solution the user's code lacks
package servers;

import static servers.LocalServers.params;
import static servers.LocalServers.sendJson;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AiService implements LocalServers.Handler {

    @Override
    public void serve(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange);
        switch (exchange.getRequestURI().getPath()) {
            case "/ask":
                sendJson(exchange, "result", page(p.getOrDefault("prompt_text", "")));
                break;
            case "/web_code_check_ai":
                boolean met = firstMissingLine(p.getOrDefault("user_code", ""), p.getOrDefault("correct_code", "")) == null;
                sendJson(exchange, "result", met ? "correct" : "wrong");
                break;
            case "/code_hint_ai":
            case "/web_code_hint_ai":
                sendJson(exchange, "result", hint(p));
                break;
            default:
                LocalServers.notFound(exchange);
        }
    }

    private static String hint(Map<String, String> p) {
        String solution = p.getOrDefault("solution_code", p.getOrDefault("correct_code", ""));
        String missing = firstMissingLine(p.getOrDefault("user_code", ""), solution);
        if (missing != null) {
            return "Your code is missing a step like this one: " + missing;
        }
        if (p.containsKey("expected_output")) {
            return "With the input " + p.get("test_input") + " your program should print: " + p.get("expected_output");
        }
        return "Read the task again: " + p.getOrDefault("objective", "");
    }

    /** The first non-blank line of the solution that is not in the user's code, or null. */
    static String firstMissingLine(String userCode, String solution) {
        String have = normalise(userCode);
        for (String line : solution.split("\n")) {
            if (!line.isBlank() && !have.contains(normalise(line))) {
                return line.trim();
            }
        }
        return null;
    }

    /** Code compared without spaces, case or "public" (the app sends classes without it). */
    private static String normalise(String code) {
        return code.replaceAll("\\bpublic\\s+", "").replaceAll("\\s+", "").toLowerCase();
    }

    /** A page that shows the prompt's program: its class as the title, its code, its colours. */
    private static String page(String prompt) {
        int start = prompt.indexOf("\n\n"), end = prompt.indexOf("\n\nadd some styling");
        String code = start >= 0 && end > start ? prompt.substring(start + 2, end) : prompt;
        Matcher className = Pattern.compile("class\\s+(\\w+)").matcher(code);
        String title = className.find() ? className.group(1) : "My Program";
        List<String> colours = new ArrayList<>();
        Matcher colour = Pattern.compile("#[0-9a-fA-F]{6}").matcher(prompt);
        while (colour.find()) {
            colours.add(colour.group());
        }
        while (colours.size() < 4) {
            colours.add(colours.isEmpty() ? "#303f9f" : "#ffffff");
        }
        String escaped = code.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<!DOCTYPE html>\n<html>\n<head>\n<title>" + title + "</title>\n<style>\n"
                + "body { background: " + colours.get(0) + "; color: #ffffff; font-family: sans-serif; }\n"
                + "h1 { color: " + colours.get(3) + "; animation: show 1s; }\n"
                + "pre { background: " + colours.get(1) + "; padding: 12px; border-radius: 8px; }\n"
                + "@keyframes show { from { opacity: 0; } to { opacity: 1; } }\n"
                + "</style>\n</head>\n<body>\n<h1>" + title + "</h1>\n<pre>" + escaped + "</pre>\n</body>\n</html>";
    }
}
