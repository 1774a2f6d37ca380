// Stand-in for the Ogre shape conversion service (POST /convert) that ShapeConverterOnline uploads to.
// Serves 127.0.0.1 only and converts with ogr2ogr (Debian gdal-bin). Start (no build needed):
//   java stubs/de/selvolin/stub/ogre/OgreStubServer.java [port]   (default port 3000)
// and run the app with -Dogre.url=http://127.0.0.1:<port>/convert; tests call start(0) and read getAddress().
package de.selvolin.stub.ogre;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OgreStubServer {
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 3000);
		System.out.println("OgreStubServer: http://127.0.0.1:" + server.getAddress().getPort() + "/convert");
	}

	/** Port 0 picks a free port; the bound one is in getAddress(). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/convert", OgreStubServer::convert);
		server.start();
		return server;
	}

	/** Form fields: upload (zipped shapefile), sourceSrs, targetSrs, rfc7946. Answers GeoJSON, or 400 with the errors. */
	private static void convert(HttpExchange exchange) throws IOException {
		Path dir = Files.createTempDirectory("ogre");
		try {
			Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
			Map<String, byte[]> form = boundary.find() ? parseMultipart(readAll(exchange.getRequestBody()), boundary.group(1)) : new HashMap<>();
			// Only a zipped shapefile is accepted here, while Ogre also converts uploads in other
			// formats that ogr2ogr reads.
			File shp = form.containsKey("upload") ? unzipShapefile(form.get("upload"), dir) : null;
			if (shp == null) {
				answer(exchange, 400, "{\"errors\":[\"No shapefile uploaded\"]}");
				return;
			}
			File out = dir.resolve("out.geojson").toFile();
			// Only sourceSrs, targetSrs and rfc7946 shape the command here; other Ogre form
			// fields, such as forcePlainText and forceDownload, are ignored.
			List<String> cmd = new ArrayList<>(Arrays.asList("ogr2ogr", "-f", "GeoJSON"));
			addOption(cmd, "-s_srs", form.get("sourceSrs"));
			addOption(cmd, "-t_srs", form.get("targetSrs"));
			if (form.containsKey("rfc7946") && "true".equals(new String(form.get("rfc7946"), StandardCharsets.UTF_8))) {
				cmd.addAll(Arrays.asList("-lco", "RFC7946=YES"));
			}
			cmd.add(out.getPath());
			cmd.add(shp.getPath());
			// ogr2ogr runs with no time limit here, while Ogre stops a conversion that takes too
			// long and answers with an error.
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String log = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
			if (process.waitFor() != 0 || !out.exists()) {
				answer(exchange, 400, "{\"errors\":[" + quote(log.trim()) + "]}");
				return;
			}
			answer(exchange, 200, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
		} catch (InterruptedException e) {
			answer(exchange, 500, "{\"errors\":[" + quote(e.toString()) + "]}");
		} finally {
			try (Stream<Path> paths = Files.walk(dir)) {
				for (Path p : paths.sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList())) {
					Files.delete(p);
				}
			}
		}
	}

	private static void addOption(List<String> cmd, String option, byte[] value) {
		if (value != null) {
			cmd.add(option);
			cmd.add(new String(value, StandardCharsets.UTF_8));
		}
	}

	/** Extracts the zip and gives its first .shp file (by path), as Ogre does with zipped uploads. */
	private static File unzipShapefile(byte[] zip, Path dir) throws IOException {
		Path root = dir.resolve("upload");
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				Path target = root.resolve(entry.getName()).normalize();
				if (entry.isDirectory() || !target.startsWith(root)) {
					continue;
				}
				Files.createDirectories(target.getParent());
				Files.write(target, readAll(in));
			}
		}
		if (!Files.isDirectory(root)) {
			return null;
		}
		try (Stream<Path> paths = Files.walk(root)) {
			return paths.filter(p -> p.toString().toLowerCase().endsWith(".shp")).sorted().map(Path::toFile).findFirst().orElse(null);
		}
	}

	private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0 && pos + delimiter.length + 1 < body.length && body[pos + delimiter.length] != '-') {
			int headerStart = pos + delimiter.length + 2;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
			int next = indexOf(body, delimiter, headerEnd + 4);
			if (headerEnd < 0 || next < 0) {
				break;
			}
			Matcher name = NAME.matcher(new String(body, headerStart, headerEnd - headerStart, StandardCharsets.ISO_8859_1));
			if (name.find()) {
				parts.put(name.group(1), Arrays.copyOfRange(body, headerEnd + 4, next - 2));
			}
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "").replace("\t", " ") + "\"";
	}

	private static void answer(HttpExchange exchange, int code, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
