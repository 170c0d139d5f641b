package org.selvelor.cli;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Resolves a request against the upstream model hub's HTTP API. */
final class UpstreamContributionService implements ContributionService {
    private final URI endpoint;
    private final HttpClient client = HttpClient.newHttpClient();
    private final ObjectMapper mapper = new ObjectMapper();

    UpstreamContributionService(URI endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public ContributionDraft prepare(ContributionRequest request) throws IOException, InterruptedException {
        String repository = request.repository();
        URI uri = URI.create(endpoint + "/api/models/" + repository + "/revision/" + request.revision() + "?blobs=true");
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(uri).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("Upstream answered " + response.statusCode() + " for " + uri);
        }
        JsonNode model = mapper.readTree(response.body());
        // Only large-file entries of the requested format are weights; their digest is the upstream's own.
        String suffix = "." + request.format().toLowerCase(Locale.ROOT);
        List<ContributionFile> files = new ArrayList<>();
        for (JsonNode sibling : model.path("siblings")) {
            String path = sibling.path("rfilename").asText();
            JsonNode lfs = sibling.get("lfs");
            if (lfs != null && path.toLowerCase(Locale.ROOT).endsWith(suffix)) {
                files.add(new ContributionFile(path, "weights", lfs.path("size").asLong(), lfs.path("sha256").asText()));
            }
        }
        return new ContributionDraft(repository, URI.create(endpoint + "/" + repository), model.path("sha").asText(),
                repository.substring(repository.lastIndexOf('/') + 1), request.format(),
                text(model.at("/config/architectures/0")), text(model.at("/cardData/license")),
                request.capabilities(), request.domains(), files);
    }

    private static Optional<String> text(JsonNode node) {
        return node.isTextual() ? Optional.of(node.asText()) : Optional.empty();
    }
}
