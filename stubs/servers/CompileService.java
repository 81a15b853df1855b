// Stand-in for the compile service (http://api.example/compile, see LocalServers): it really
// compiles the Java program it is sent with this machine's JDK and runs it, feeding it stdin,
// within a time limit. It answers {"output", "errors", "file"}; paths in errors read
// /usercode/file.java, as on the real service. A program's data file: fdata is written to it
// before the run and its content after the run is answered as "file". Its name is the first file
// name the program quotes ("notes.txt"), or myfile.txt.
package servers;

import static servers.LocalServers.params;
import static servers.LocalServers.sendJson;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

class CompileService implements LocalServers.Handler {
    static final int JAVA = 8;
    static final long TIME_LIMIT_SECONDS = 3;
    static final int OUTPUT_LIMIT = 64 * 1024;
    static final Pattern DATA_FILE = Pattern.compile("\"([\\w-]+\\.(?:txt|csv|dat|json|log|md))\"");

    private final Path work;
    private final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

    CompileService(Path work) throws IOException {
        this.work = Files.createDirectories(work);
    }

    @Override
    public void serve(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange);
        if (!String.valueOf(JAVA).equals(p.get("language"))) {
            sendJson(exchange, "output", "", "errors", "Only Java (language 8) is compiled here", "file", "");
            return;
        }
        // a new, empty folder for each run: nothing an earlier run or server start left is seen
        Path root = Files.createTempDirectory(work, "run-");
        Path usercode = root.resolve("usercode");
        Files.createDirectories(usercode);
        String code = p.getOrDefault("code", "");
        Path source = usercode.resolve("file.java");
        Files.writeString(source, code);

        StringWriter diagnostics = new StringWriter();
        boolean compiled;
        try (StandardJavaFileManager files = compiler.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            compiled = compiler.getTask(diagnostics, files, null, List.of("-d", usercode.toString()),
                    null, files.getJavaFileObjects(source.toFile())).call();
        }
        if (!compiled) {
            sendJson(exchange, "output", "", "errors", diagnostics.toString().replace(root.toString(), ""), "file", "");
            return;
        }
        String mainClass = findMainClass(usercode);
        if (mainClass == null) {
            sendJson(exchange, "output", "", "errors", "error: no class with a main method (public static void main(String[] args))", "file", "");
            return;
        }

        Matcher named = DATA_FILE.matcher(code);
        Path dataFile = usercode.resolve(named.find() ? named.group(1) : "myfile.txt");
        if (p.containsKey("fdata")) {
            Files.writeString(dataFile, p.get("fdata"));
        }
        File stdin = root.resolve("stdin").toFile(), stdout = root.resolve("stdout").toFile(), stderr = root.resolve("stderr").toFile();
        Files.writeString(stdin.toPath(), p.getOrDefault("stdin", ""));
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Xmx64m", "-XX:+UseSerialGC", "-XX:TieredStopAtLevel=1", "-cp", ".", mainClass)
                .directory(usercode.toFile()).redirectInput(stdin).redirectOutput(stdout).redirectError(stderr).start();
        boolean finished;
        try {
            finished = process.waitFor(TIME_LIMIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            finished = false;
        }
        if (!finished) {
            process.destroyForcibly();
        }
        String output = read(stdout.toPath()) + (finished ? "" : "\nExecution Timed Out");
        String errors = read(stderr.toPath()).replace(root.toString(), "");
        String file = p.containsKey("fdata") && Files.isRegularFile(dataFile) ? read(dataFile) : "";
        sendJson(exchange, "output", output, "errors", errors, "file", file);
    }

    /** The class of the program that has the main method. */
    private static String findMainClass(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder);
             URLClassLoader loader = new URLClassLoader(new java.net.URL[]{folder.toUri().toURL()}, null)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().collect(Collectors.toList())) {
                String name = file.getFileName().toString().replace(".class", "");
                try {
                    Class.forName(name, false, loader).getMethod("main", String[].class);
                    return name;
                } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
                    // not the main class
                }
            }
        }
        return null;
    }

    private static String read(Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        return new String(bytes, 0, Math.min(bytes.length, OUTPUT_LIMIT), StandardCharsets.UTF_8);
    }
}
