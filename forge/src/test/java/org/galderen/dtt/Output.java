package org.galderen.dtt;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** What the game and the mod print while a task runs (the log's console follows System.out). */
public final class Output {
    public interface Task {
        void run() throws Exception;
    }

    private Output() {}

    public static String of(Task task) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            task.run();
        } finally {
            System.setOut(console);
            console.print(printed);
        }
        return printed.toString();
    }
}
