// Stand-in for the Docker Compose command (what commands other machines is not rebuilt): for `up` it
// prints the compose file with each ${NAME} replaced from its environment, for `down` and `logs` a
// line naming the stack, and it exits 0.
package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Compose {
    /** Usage: java -cp stubs-all.jar stubs.Compose -p <stack> [-f <file>] up -d | down | logs -f */
    public static void main(String[] args) throws IOException {
        List<String> words = List.of(args);
        String stack = words.get(words.indexOf("-p") + 1);
        if (words.contains("up")) {
            String file = Files.readString(Path.of(words.get(words.indexOf("-f") + 1)));
            System.out.print(Pattern.compile("\\$\\{(\\w+)}").matcher(file)
                    .replaceAll(variable -> Matcher.quoteReplacement(System.getenv().getOrDefault(variable.group(1), ""))));
        } else if (words.contains("down")) {
            System.out.println("Removed stack " + stack);
        } else if (words.contains("logs")) {
            System.out.println("Logs of stack " + stack);
        }
    }
}
