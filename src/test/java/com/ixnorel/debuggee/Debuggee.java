/*
 * A small program for debug-core to drive, in the README's walk-through and in the tests. Its main
 * thread loops forever: it calls work(...) with a few locals and an Account argument (whose
 * password field snapshots can mask), changes the instance field total, and throws and catches a
 * NumberFormatException every third round. The class Late is loaded only once a line arrives on
 * standard input, so breakpoints and watchpoints can be set on it before it loads. The "mark:"
 * comments name lines for the tests.
 */
package com.ixnorel.debuggee;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Debuggee {

    static class Account {
        String name;
        String password;
        Integer age = 42;
        int[] scores = {3, 5, 8};

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    int total;

    int work(int i, Account account) {
        int doubled = i * 2; // mark:work
        String label = account.name + "#" + i;
        total += doubled; // mark:total
        try {
            if (i % 3 == 0) {
                Integer.parseInt("round" + i); // mark:throw
            }
        } catch (NumberFormatException e) {
            label = e.getMessage(); // mark:catch
        }
        return label.length();
    }

    public static void main(String[] args) throws Exception {
        Debuggee app = new Debuggee();
        Account account = new Account("alice", "s3cret");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        boolean lateLoaded = false;
        for (int i = 0; ; i++) {
            app.work(i, account); // mark:call
            if (!lateLoaded && in.ready()) {
                in.readLine();
                lateLoaded = true;
            }
            if (lateLoaded) {
                Late.tick(i);
            }
            Thread.sleep(20); // mark:sleep
        }
    }
}
