import java.net.URI;
import java.util.List;
import java.util.Set;
import org.selvelor.ModelArtifactFile;
import org.selvelor.ModelClassificationQualificationRegistry;
import org.selvelor.ModelDecisionQualification;
import org.selvelor.ModelJarDescriptor;
import org.selvelor.ModelVisionQualificationRegistry;

/** Checks one model jar against the evidence on the classpath and builds one decision record. */
public class QualificationExample {
    public static void main(String[] args) {
        var descriptor = new ModelJarDescriptor("llava-demo", "gguf", "llama", Set.of("llava-1.5"),
                Set.of("image-understanding"), Set.of("rust-ffm"), List.of(
                        new ModelArtifactFile("llava-demo.gguf", "weights",
                                URI.create("https://example.org/llava-demo.gguf"), "3".repeat(64), 4000),
                        new ModelArtifactFile("mmproj.gguf", "vision-projector",
                                URI.create("https://example.org/mmproj.gguf"), "4".repeat(64), 600)));
        System.out.println("vision: " + ModelVisionQualificationRegistry.fromClasspath()
                .qualificationFor(descriptor).map(q -> "qualified by " + q.report()).orElse("not qualified"));
        System.out.println("classification: " + ModelClassificationQualificationRegistry.fromClasspath()
                .qualificationFor(descriptor).map(q -> "qualified by " + q.report()).orElse("not qualified"));

        var decision = new ModelDecisionQualification("phi-decide", "phi", "rust-ffm", "1.0", "argmax",
                "suite-v1", "a".repeat(64), "b".repeat(64), 1024, "https://example.org/decision-report",
                "c".repeat(64), ModelDecisionQualification.TIER_CALIBRATED, 200, 0.25, 0.71, -1, -1, 0.8,
                0.04, 3, 2, "linux-x86_64");
        System.out.println("decision exports confidence quality: " + decision.exportsConfidenceQuality());
        System.out.println("decision tested uncalibrated reporting: " + decision.testedUncalibratedReporting());
    }
}
