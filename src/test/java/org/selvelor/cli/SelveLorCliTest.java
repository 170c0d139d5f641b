package org.selvelor.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SelveLorCliTest {
    private static final String SHA = "0123456789abcdef0123456789abcdef01234567";
    private static final String WEIGHTS_SHA = "f".repeat(64);

    private HttpServer hub;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeEach
    void startHub() throws IOException {
        hub = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        hub.createContext("/api/models/", exchange -> {
            String request = exchange.getRequestURI().toString();
            String sha = request.equals("/api/models/acme/tiny-llama/revision/main?blobs=true") ? SHA
                    : request.equals("/api/models/acme/branchy/revision/main?blobs=true") ? "main" : null;
            byte[] body = (sha == null ? "{}" : """
                    {"sha":"%s","cardData":{"license":"apache-2.0"},"config":{"architectures":["LlamaForCausalLM"]},
                     "siblings":[{"rfilename":"README.md"},
                                 {"rfilename":"tiny-llama.Q4_K_M.GGUF","lfs":{"size":1234,"sha256":"%s"}},
                                 {"rfilename":"model.safetensors","lfs":{"size":99,"sha256":"%s"}}]}
                    """.formatted(sha, WEIGHTS_SHA, "e".repeat(64))).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(sha == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        hub.start();
    }

    @AfterEach
    void stopHub() {
        hub.stop(0);
    }

    @Test
    void contributePrintsTheSubmissionForTheResolvedRevision() throws InterruptedException {
        assertEquals(0, run("contribute", "acme/tiny-llama", "--format", "gguf", "--capability", "text-generation"));
        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.startsWith("Model candidate: tiny-llama\n\n# SelveLor candidate submission"), printed);
        assertTrue(printed.contains("- **Revision:** `" + SHA + "`"), printed);
        assertTrue(printed.contains("| tiny-llama.Q4_K_M.GGUF | weights | 1234 | `" + WEIGHTS_SHA + "` |"), printed);
        assertTrue(printed.contains("- **License:** apache-2.0"), printed);
        assertTrue(printed.contains("- **Architecture hint:** LlamaForCausalLM"), printed);
        assertFalse(printed.contains("model.safetensors") || printed.contains("README.md"), printed);
    }

    @Test
    void usageMistakesAndRefusedAnswersExitNonZero() throws InterruptedException {
        assertEquals(2, run("contribute", "acme/tiny-llama", "--capability", "chat"));
        assertEquals(2, run("contribute", "acme/tiny-llama", "--format", "gguf", "--bogus", "x"));
        assertEquals(1, run("contribute", "acme/branchy", "--format", "gguf"));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("not an immutable hexadecimal commit: main"));
        assertEquals(1, run("contribute", "acme/tiny-llama", "--format", "gguf", "--revision", "dev"));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("404"));
    }

    private int run(String... args) throws InterruptedException {
        var service = new UpstreamContributionService(URI.create("http://127.0.0.1:" + hub.getAddress().getPort()));
        return SelveLorCli.run(args, new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8), service);
    }
}
