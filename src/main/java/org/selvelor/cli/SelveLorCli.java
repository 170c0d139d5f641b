package org.selvelor.cli;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Starts {@code selvelor contribute}: prints a candidate submission for an upstream model repository. */
public final class SelveLorCli {
    private static final String USAGE = "usage: selvelor contribute <repository> --format <format>"
            + " [--revision <rev>] [--capability <c>]... [--domain <d>]...";

    private SelveLorCli() {}

    public static void main(String[] args) throws InterruptedException {
        String endpoint = System.getenv().getOrDefault("HF_ENDPOINT", "https://huggingface.co");
        System.exit(run(args, System.out, System.err, new UpstreamContributionService(URI.create(endpoint))));
    }

    /** Returns the exit code: 0 printed, 1 upstream or draft failure, 2 usage mistake. */
    static int run(String[] args, PrintStream out, PrintStream err, ContributionService service)
            throws InterruptedException {
        if (args.length < 2 || !args[0].equals("contribute") || args[1].startsWith("--")) {
            return usage(err);
        }
        String revision = "main";
        String format = null;
        List<String> capabilities = new ArrayList<>();
        List<String> domains = new ArrayList<>();
        for (int i = 2; i < args.length; i += 2) {
            if (i + 1 == args.length) {
                return usage(err);
            }
            switch (args[i]) {
                case "--format" -> format = args[i + 1];
                case "--revision" -> revision = args[i + 1];
                case "--capability" -> capabilities.add(args[i + 1]);
                case "--domain" -> domains.add(args[i + 1]);
                default -> {
                    return usage(err);
                }
            }
        }
        if (format == null) {
            return usage(err);
        }
        try {
            ContributionDraft draft = service.prepare(
                    new ContributionRequest(args[1], revision, format, capabilities, domains));
            out.println(draft.title());
            out.println();
            out.print(draft.markdown());
            return 0;
        } catch (IOException | IllegalArgumentException failure) {
            err.println(Objects.requireNonNullElse(failure.getMessage(), failure.toString()));
            return 1;
        }
    }

    private static int usage(PrintStream err) {
        err.println(USAGE);
        return 2;
    }
}
