/*
 * Drives UpdaterActivity through whole update passes against a local HttpServer whose responses
 * come from the served map. Each test publishes a manifest and its signature, runs pass(), which
 * builds a fresh activity and waits out the update thread, then checks the files under the app's
 * storage root, the visible texts and the activity that was started. The line helper both stores a
 * file's content for serving and returns its manifest entry, so entries and served bodies stay in
 * step. Because every pass reuses the same storage root, later passes in a test see the files and
 * ledger that earlier ones left.
 */
package com.jalmevik.client;

import static com.jalmevik.client.Launcher.awaitUpdater;
import static com.jalmevik.client.Launcher.shown;
import static com.jalmevik.client.Launcher.useServer;
import static com.jalmevik.client.Launcher.visibleTexts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Runs the real update pass against a server on 127.0.0.1. The manifest is signed with a key made
 * here, whose modulus the Base64 shadow hands to the app in place of the maker's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdaterActivityTest.TestKey.class)
public class UpdaterActivityTest {

    /**
     * Generated once when the class loads, so the signatures made by sign and the modulus returned
     * by the Base64 shadow always belong to the same key pair.
     */
    static final KeyPair KEYS = keys();

    @Implements(Base64.class)
    public static class TestKey {
        @Implementation
        protected static byte[] decode(String text, int flags) {
            // Only text starting with this fixed prefix is swapped; every other decode call still
            // gets the real result.
            if (text.startsWith("xdBqIROY")) {
                // BigInteger.toByteArray is two's-complement, so for a 2048-bit modulus, whose top
                // bit is set, the array starts with an extra zero byte that keeps the value
                // positive.
                return ((RSAPublicKey) KEYS.getPublic()).getModulus().toByteArray();
            }
            // The @Direct reflector call reaches Base64's real decode rather than this shadow,
            // which stops the shadow from calling itself forever.
            return reflector(Decoder.class).decode(text, flags);
        }
    }

    @ForType(Base64.class)
    interface Decoder {
        @Static @Direct
        byte[] decode(String text, int flags);
    }

    /**
     * Concurrent collections because the server's handler thread writes requested and reads served
     * while the test thread changes and checks them.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private File root;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            requested.add(path);
            byte[] body = served.get(path);
            // A length of -1 sends the 404 with no body, so a path missing from served reaches the
            // app as a failed download.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        useServer("http://127.0.0.1:" + server.getAddress().getPort());
        root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Version "1" is the default for every test, so only newerAppOffersDownloadOrPlay, which
        // serves a higher value, sees the new-app offer.
        served.put("android/version.txt", bytes("1"));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void updatesOnlyWhatIsMissingAndOpensTheGame() throws Exception {
        String manifest = "# version 7\r\n"
                + line("Data/Mi Mapa.bmd", "mapa") + line("fonts/letra.ttf", "letra")
                + line("shaders/luz.glsl", "luz") + line("config.ini", "fuera")
                + line("Data/../fuera.bmd", "fuera") + "esto no es una entrada\n";
        publish(manifest);

        Activity updater = pass();
        assertEquals("mapa", read("Data/Mi Mapa.bmd"));
        assertEquals("letra", read("fonts/letra.ttf"));
        assertEquals("luz", read("shaders/luz.glsl"));
        assertFalse(new File(root, "fuera.bmd").exists());
        assertEquals(line("Data/Mi Mapa.bmd", "mapa") + line("fonts/letra.ttf", "letra")
                + line("shaders/luz.glsl", "luz"), read(".archivos-aplicados"));
        assertTrue(visibleTexts(updater).contains("Versión 7"));
        assertOpensGame(updater);

        requested.clear();
        assertOpensGame(pass());
        // On a second pass with nothing changed, only the manifest, its signature and the version
        // are fetched; no file is downloaded again.
        assertEquals(List.of("manifest.txt", "manifest.sig", "android/version.txt"), requested);

        // Same size, new content: the ledger's hash no longer matches, so only that file comes.
        publish(manifest.replace(line("shaders/luz.glsl", "luz"), line("shaders/luz.glsl", "sol")));
        requested.clear();
        assertOpensGame(pass());
        assertEquals("sol", read("shaders/luz.glsl"));
        assertTrue(requested.contains("shaders/luz.glsl") && !requested.contains("fonts/letra.ttf"));
    }

    @Test
    public void copiesTheDefaultConfigOnlyWhenMissing() throws Exception {
        pass();
        byte[] bundled = RuntimeEnvironment.getApplication().getAssets().open("config.ini").readAllBytes();
        assertArrayEquals(bundled, Files.readAllBytes(new File(root, "config.ini").toPath()));

        Files.write(new File(root, "config.ini").toPath(), bytes("editado"));
        pass();
        assertEquals("editado", read("config.ini"));
    }

    @Test
    public void badSignatureOffersRetryAndPlayOnlyAfterAnEarlierPass() throws Exception {
        publish(line("Data/a.bmd", "a"));
        // A valid signature over different text, so only the signature check can fail.
        served.put("manifest.sig", sign("otra cosa"));
        Activity updater = pass();
        assertEquals(List.of("MU CHAVALES",
                "No se pudo leer la lista de actualizaciones (la lista de archivos no trae una firma válida).",
                "Revisa tu conexión y reintenta.", "Reintentar"), visibleTexts(updater));

        // An empty ledger file is enough to count as an earlier pass, which is what makes "Jugar
        // igual" appear on the retry.
        Files.write(new File(root, ".archivos-aplicados").toPath(), new byte[0]);
        click(updater, "Reintentar");
        assertTrue(visibleTexts(updater).contains("Jugar igual"));
        click(updater, "Jugar igual");
        assertOpensGame(updater);

        publish(line("Data/a.bmd", "a"));
        click(updater, "Reintentar");
        assertEquals("a", read("Data/a.bmd"));
        assertOpensGame(updater);
    }

    @Test
    public void failedPassesSayWhy() throws Exception {
        // With the server stopped the manifest fetch fails; serve() then starts a new server on a
        // new port and rewrites actualizaciones.txt, while served keeps its entries.
        server.stop(0);
        assertTrue(status(pass()).startsWith("No se pudo leer la lista de actualizaciones ("));
        serve();

        publish(line("config.ini", "x"));
        // The only entry, config.ini, is skipped, which leaves the list empty.
        assertEquals("No se pudo actualizar: la lista de archivos está vacía", status(pass()));

        // A made-up all-zero hash with a size of 2^50 bytes (about 1 PiB), large enough to fail
        // the free-space check before anything is fetched.
        publish("0".repeat(64) + "\t" + (1L << 50) + "\tData/enorme.bmd\n");
        assertTrue(status(pass()).startsWith("Falta espacio: se necesitan"));

        publish(line("Data/a.bmd", "a"));
        // The served body "b" no longer matches the hash and size listed for "a", so the download
        // is rejected and no file is left behind.
        served.put("Data/a.bmd", bytes("b"));
        Activity updater = pass();
        assertEquals("Se cortó la descarga (Data/a.bmd: el archivo no coincide con la lista).", status(updater));
        assertFalse(new File(root, "Data/a.bmd").exists());
        assertFalse(visibleTexts(updater).contains("Jugar igual"));

        // Nothing was ever applied, so a later pass without the manifest offers no play either.
        served.remove("manifest.txt");
        click(updater, "Reintentar");
        assertEquals("Revisa tu conexión y reintenta.", visibleTexts(updater).get(2));
        assertFalse(visibleTexts(updater).contains("Jugar igual"));
    }

    @Test
    public void newerAppOffersDownloadOrPlay() throws Exception {
        publish(line("Data/a.bmd", "a"));
        // The first word is a number above the default "1"; the notes after it are not checked
        // here.
        served.put("android/version.txt", bytes("2 notas"));
        Activity updater = pass();
        assertEquals("Hay una versión nueva de la app.", status(updater));

        click(updater, "Bajar la app nueva");
        Intent web = shadowOf(updater).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://juego.example/descargar.html", web.getDataString());
        click(updater, "Jugar igual");
        assertOpensGame(updater);
    }

    /**
     * Each call builds a new UpdaterActivity, so onCreate starts a fresh update pass, and returns
     * only after the update thread has ended and the main looper is idle.
     */
    private Activity pass() throws Exception {
        Activity updater = Robolectric.buildActivity(UpdaterActivity.class).setup().get();
        awaitUpdater();
        return updater;
    }

    /** Clicks the visible button with that label, failing when none shows. */
    private static void click(Activity activity, String label) throws Exception {
        shown(activity).stream().filter(view -> view.getText().toString().equals(label))
                .findFirst().orElseThrow().performClick();
        // A click can start another pass on the update thread, so this waits for it just as pass()
        // does.
        awaitUpdater();
    }

    private static String status(Activity activity) {
        return visibleTexts(activity).get(1);
    }

    private static void assertOpensGame(Activity updater) {
        // getNextStartedActivity removes the intent it returns, so each check only sees the game
        // start that followed the previous check.
        assertEquals(MuActivity.class.getName(),
                shadowOf(updater).getNextStartedActivity().getComponent().getClassName());
        assertTrue(updater.isFinishing());
    }

    private void publish(String manifest) throws Exception {
        served.put("manifest.txt", bytes(manifest));
        served.put("manifest.sig", sign(manifest));
    }

    private String line(String path, String content) throws Exception {
        served.put(path, bytes(content));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes(content));
        // %064x zero-pads the unsigned hash to 64 hex digits, and the size is the character count,
        // which equals the byte count for the ASCII contents used here; "luz" gives 64 hex digits,
        // a tab, 3, a tab, then shaders/luz.glsl.
        return String.format("%064x\t%d\t%s\n", new BigInteger(1, hash), content.length(), path);
    }

    private static byte[] sign(String text) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KEYS.getPrivate());
        signature.update(bytes(text));
        // java.util.Base64 is used rather than android.util.Base64, so the TestKey shadow never
        // sees this encoding; the text goes out with a trailing newline.
        return bytes(java.util.Base64.getEncoder().encodeToString(signature.sign()) + "\n");
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Turned into an unchecked exception so the method can initialize the static KEYS
            // field.
            throw new IllegalStateException(e);
        }
    }
}
