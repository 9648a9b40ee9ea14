/*
 * Runs the game's startup update. On a background thread it copies a default config.ini if none
 * exists, picks the server base URL, fetches manifest.txt and checks its RSA signature, then
 * compares each listed entry with the ledger of applied hashes and with the file on disk. Entries
 * that differ are fetched by a fixed pool of workers: each is streamed to a .part file, checked by
 * size and SHA-256, moved into place and appended to the ledger at once. On success the whole
 * manifest replaces the ledger, and the game opens unless the server reports a newer app version
 * code. All view changes are posted to the UI thread.
 */
package com.jalmevik.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Ventana de arranque: baja lo que falte desde el servidor, comprueba cada
 * archivo contra la lista firmada, descarga en varios hilos y abre el juego
 * en cuanto todo esta listo.
 *
 * Si no hay manera de actualizar y ya hubo una actualizacion aplicada,
 * deja jugar con lo que ya tiene.
 */
public class UpdaterActivity extends Activity {

    /**
     * Default server root; baseUrl() uses it unless the storage root holds an actualizaciones.txt
     * with an http or https URL.
     */
    private static final String UPDATE_URL = "http://203.0.113.10:8090/";

    // La web de donde se baja el APK, por si hay que reinstalar encima.
    private static final String DOWNLOAD_PAGE = "https://juego.example/descargar.html";

    // Llave publica con la que se firma manifest.txt.
    private static final String KEY_MODULUS = "xdBqIROYSfPZvczk0gjlEs+2G6itDVa0qHQb1VSBI1Pgu6JvY/3QH6rnRtpVE5Spg6znqJT6FjlufMKNiWIN01WO9P+v3/Rs7WsQxq7nmdtrPESlhbs3OVA0Vej6nIscBGt7jn8LRRmwwyo/Ce6i/mQ90/p2FnVVITg47o4W9ew3pAjXJTVrAspDh8B7x1dEs6KNydRKPZ6ywF5XrMLag5oJ3vDJLIEAX9DDKjoYooMW5HlBuyUcwQlgtgnluTI9Pd8ld+biSvmxvtmDf/KbRPsDiQaBp75WICl8pkoSm8BbBQMhCejJdR5/SVE5+mQL4D015M2oQ6yikBIbl6qQ+xYH06S77kRx8iQTZZc71EAi7kN1j1XpICCJ4s4I/OeXwz1ScJs+3GdJM3tURrc3tVgmggMHHJoPnYcOc5agM8+nus0vkHJ5ENZV17NWEdjm+wGuE3QW/UQuYFJabRVjKM5uW4W6RZrGVUI9WloZGHYOd1P0rZG9jjC6uEjLKcx1";
    /**
     * Both key parts are Base64 big-endian bytes that verify() reads as unsigned integers to build
     * the RSA public key.
     */
    private static final String KEY_EXPONENT = "AQAB";

    // Solo se bajan estas carpetas.
    private static final String[] FOLDERS = {"Data/", "fonts/", "shaders/"};

    /**
     * Ledger in the storage root, one tab-separated hash, size and path line per entry fully
     * downloaded and checked; its existence alone decides whether playing is offered after a
     * failure.
     */
    private static final String APPLIED = ".archivos-aplicados";
    /**
     * Tries per file in downloadOne; the waits after each failed try grow as 700, 1400, 2100 and
     * 2800 ms.
     */
    private static final int ATTEMPTS = 4;
    /**
     * Size of the fixed pool in download(), so at most this many files transfer at the same time.
     */
    private static final int THREADS = 6;

    /**
     * One manifest or ledger line: lowercase 64-character hex SHA-256, expected byte count and
     * path relative to the storage root; parse() builds it only from exactly three tab-separated
     * columns.
     */
    static final class Entry {
        final String hash;
        final long size;
        final String path;

        Entry(String hash, long size, String path) {
            this.hash = hash;
            this.size = size;
            this.path = path;
        }
    }

    /**
     * Created in onCreate; worker threads reach these views only through runOnUiThread.
     */
    private TextView status;
    private TextView detail;
    private ProgressBar bar;
    private Button retry;
    private Button play;
    private Button update;

    /**
     * Set by start() with compareAndSet and cleared in the worker's finally, so a retry click
     * while a pass is running does nothing.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Set in onDestroy and polled by the download loops and openGame; volatile so worker threads
     * see the change without locking.
     */
    private volatile boolean closed;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Mientras baja, la pantalla no debe apagarse.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Sizes below are in dp multiplied by density to get pixels, e.g. 48 dp at density 2.0
        // gives 96 px of side padding and 48 px top and bottom.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setBackgroundColor(Color.rgb(8, 11, 20));
        int pad = (int) (48 * density);
        column.setPadding(pad, pad / 2, pad, pad / 2);

        TextView title = new TextView(this);
        title.setText("MU CHAVALES");
        title.setTextColor(Color.rgb(244, 194, 79));
        title.setTextSize(30);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        column.addView(title);

        status = new TextView(this);
        status.setTextColor(Color.rgb(232, 237, 246));
        status.setTextSize(17);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, (int) (18 * density), 0, (int) (10 * density));
        column.addView(status);

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is counted in thousandths; callers pass 0 to 1000, or a negative value for an
        // indeterminate bar.
        bar.setMax(1000);
        column.addView(bar, new LinearLayout.LayoutParams((int) (420 * density),
                LinearLayout.LayoutParams.WRAP_CONTENT));

        detail = new TextView(this);
        detail.setTextColor(Color.rgb(150, 160, 180));
        detail.setTextSize(13);
        detail.setGravity(Gravity.CENTER);
        detail.setPadding(0, (int) (10 * density), 0, (int) (14 * density));
        column.addView(detail);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        // All three buttons start hidden; only fail() and the newer-app branch of work() make them
        // visible.
        retry = button("Reintentar", buttons);
        play = button("Jugar igual", buttons);
        update = button("Bajar la app nueva", buttons);
        column.addView(buttons);

        setContentView(column);
        retry.setOnClickListener(v -> start());
        play.setOnClickListener(v -> openGame());
        update.setOnClickListener(v -> startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_PAGE))));

        // The first pass starts right away; later passes come only from the retry button.
        start();
    }

    @Override
    protected void onDestroy() {
        closed = true;
        super.onDestroy();
    }

    /**
     * Adds a hidden, non-capitalised button to the row and returns it so onCreate can attach its
     * listener.
     */
    private Button button(String text, LinearLayout row) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setVisibility(View.GONE);
        row.addView(button);
        return button;
    }

    /**
     * Hides the buttons and runs work() on a named background thread; any exception that escapes
     * work() becomes a failure message that offers play only when the ledger file exists.
     */
    private void start() {
        if (!running.compareAndSet(false, true)) return;
        retry.setVisibility(View.GONE);
        play.setVisibility(View.GONE);
        update.setVisibility(View.GONE);

        new Thread(() -> {
            try {
                work();
            } catch (Exception e) {
                // Algo inesperado: se ofrece jugar si ya hubo una actualizacion aplicada.
                boolean canPlay = new File(getExternalFilesDir(null), APPLIED).exists();
                // The exception message may be null, in which case the text ends in "null".
                fail("No se pudo actualizar: " + e.getMessage(), canPlay);
            } finally {
                running.set(false);
            }
        }, "actualizador").start();
    }

    /**
     * Posts status, detail and progress to the UI thread; a negative permil switches to an
     * indeterminate bar and leaves the last progress value untouched.
     */
    private void show(String line, String sub, int permil) {
        runOnUiThread(() -> {
            status.setText(line);
            detail.setText(sub);
            bar.setIndeterminate(permil < 0);
            if (permil >= 0) bar.setProgress(permil);
        });
    }

    /**
     * Shows the error, stops the indeterminate animation and reveals retry, plus play only when
     * canPlay is true.
     */
    private void fail(String line, boolean canPlay) {
        runOnUiThread(() -> {
            status.setText(line);
            detail.setText(canPlay
                    ? "Puedes jugar con lo que ya tienes, o reintentar."
                    : "Revisa tu conexión y reintenta.");
            bar.setIndeterminate(false);
            retry.setVisibility(View.VISIBLE);
            play.setVisibility(canPlay ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Ignored after onDestroy; otherwise starts MuActivity and finishes this screen so back does
     * not return to the updater.
     */
    private void openGame() {
        if (closed) return;
        startActivity(new Intent(this, MuActivity.class));
        finish();
    }

    private void work() throws Exception {
        File root = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and every later
        // path is built on root.
        if (root == null) throw new IOException("no hay almacenamiento disponible");
        writeConfigIfMissing(root);

        String base = baseUrl(root);

        show("Buscando actualizaciones...", "", -1);
        byte[] listBytes;
        try {
            // The signature file is Base64 text trimmed of whitespace; a bad signature is thrown
            // as IOException so it takes the same path as a network error.
            listBytes = fetch(base + "manifest.txt");
            String sig = new String(fetch(base + "manifest.sig"), StandardCharsets.US_ASCII).trim();
            if (!verify(listBytes, sig)) {
                throw new IOException("la lista de archivos no trae una firma válida");
            }
        } catch (IOException e) {
            // Returns instead of throwing so the message names the manifest; play is offered only
            // if an earlier pass left a ledger.
            fail("No se pudo leer la lista de actualizaciones (" + e.getMessage() + ").",
                    new File(root, APPLIED).exists());
            return;
        }

        // Se mira si el servidor ofrece una app mas nueva que esta.
        boolean newerApp = newerAppAvailable(base);

        List<Entry> list = new ArrayList<>();
        String text = new String(listBytes, StandardCharsets.UTF_8);
        String version = "";
        // A "# version " line sets the shown version to the text after its 10-character prefix;
        // comments and malformed lines are dropped by parse, and paths outside FOLDERS or with
        // unsafe characters by wantedHere.
        for (String line : text.split("\n")) {
            line = line.replace("\r", "");
            if (line.startsWith("# version ")) version = line.substring(10).trim();
            Entry entry = parse(line);
            if (entry != null && wantedHere(entry.path)) list.add(entry);
        }
        // Thrown rather than sent to fail(), so start() reports it and still checks the ledger for
        // play.
        if (list.isEmpty()) throw new IOException("la lista de archivos está vacía");

        show("Revisando archivos...", "Versión " + version, -1);

        // .archivos-aplicados guarda el hash de lo que quedo bien bajado; con eso,
        // el tamano y que el archivo exista se decide que hay que bajar.
        File applied = new File(root, APPLIED);
        // Until a first pass completes, finished files are logged in a side file, so the ledger
        // exists only once an update has been applied.
        File ledger = applied.exists() ? applied : new File(root, APPLIED + ".parcial");
        // A missing or unreadable ledger gives an empty map, so every entry counts as missing.
        Map<String, String> have = readApplied(ledger);

        List<Entry> missing = new ArrayList<>();
        long missingBytes = 0;
        for (Entry entry : list) {
            File file = new File(root, entry.path);
            // Skipped only when ledger hash, on-disk length and regular-file check all agree; e.g.
            // a file of the right size whose ledger hash comes from an older manifest is
            // downloaded again.
            boolean already = entry.hash.equals(have.get(entry.path))
                    && file.length() == entry.size && file.isFile();
            if (!already) {
                missing.add(entry);
                missingBytes += entry.size;
            }
        }

        if (!missing.isEmpty()) {
            long free = root.getUsableSpace();
            // Requires 64 MiB beyond the missing total: 64L << 20 is 67,108,864 bytes, so 500 MiB
            // missing needs at least 564 MiB usable.
            if (free < missingBytes + (64L << 20)) {
                fail(String.format(Locale.US,
                        "Falta espacio: se necesitan %s y hay %s libres.",
                        size(missingBytes), size(free)), false);
                return;
            }
            // download() reports its own failure through fail(), so work() only has to stop here.
            if (!download(base, root, missing, missingBytes, ledger, version)) return;

            // ya quedo todo lo nuevo bien bajado: se guarda el manifiesto nuevo
            StringBuilder fresh = new StringBuilder();
            // The ledger is rebuilt from the full filtered manifest, which drops the lines
            // appended during download and any entries no longer listed.
            for (Entry entry : list) {
                fresh.append(entry.hash).append('\t').append(entry.size).append('\t').append(entry.path).append('\n');
            }
            // Writing a side file and moving it over the ledger keeps the old ledger intact until
            // the new content is completely written.
            File pending = new File(root, APPLIED + ".nuevo");
            try (OutputStream out = new FileOutputStream(pending)) {
                out.write(fresh.toString().getBytes(StandardCharsets.UTF_8));
            }
            Files.move(pending.toPath(), applied.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        // The user chooses: update opens the download page in a browser, play opens the game with
        // the installed app.
        if (newerApp) {
            runOnUiThread(() -> {
                status.setText("Hay una versión nueva de la app.");
                detail.setText("Bájala de la web e instálala encima: no se pierde nada. "
                        + "Con esta puede que no entres al juego.");
                bar.setIndeterminate(false);
                bar.setProgress(1000);
                update.setVisibility(View.VISIBLE);
                play.setVisibility(View.VISIBLE);
            });
            return;
        }

        show("Abriendo el juego...", "Versión " + version, 1000);
        // Posted rather than called directly because starting an activity belongs on the UI
        // thread.
        runOnUiThread(this::openGame);
    }

    /**
     * Baja lo que falte en varios hilos; si se cae un archivo, avisa con fail()
     * y devuelve false.
     */
    private boolean download(String base, File root, List<Entry> missing,
                             long missingBytes, File applied, String version) throws Exception {
        // Bytes received across all workers; downloadOne subtracts a failed attempt's bytes so
        // this tracks only kept data.
        AtomicLong downloaded = new AtomicLong();
        AtomicInteger done = new AtomicInteger();
        // The first worker to fail sets this and records why[0]; tasks that have not started yet
        // then return without fetching anything.
        AtomicBoolean aborted = new AtomicBoolean(false);
        // One-element array so the lambdas can set the failure reason.
        String[] why = {null};
        // Varios archivos se bajan a la vez.
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);

        // Cada archivo que termina bien se anota enseguida, asi un corte no obliga
        // a bajar de nuevo lo que ya estaba terminado.
        try (BufferedWriter ledger = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(applied, true), StandardCharsets.UTF_8))) {

            // A ledger line is written only after downloadOne has verified and moved the file,
            // under the writer's lock because several workers share it.
            for (Entry entry : missing) {
                pool.execute(() -> {
                    if (aborted.get() || closed) return;
                    try {
                        downloadOne(base, root, entry, downloaded);
                        // ya quedo completo y verificado: queda en el registro
                        synchronized (ledger) {
                            ledger.write(entry.hash + "\t" + entry.size + "\t" + entry.path + "\n");
                        }
                        done.incrementAndGet();
                    } catch (Exception err) {
                        if (aborted.compareAndSet(false, true)) {
                            why[0] = entry.path + ": " + err.getMessage();
                        }
                    }
                });
            }
            // shutdown lets queued tasks finish but takes no new ones; the loop below wakes every
            // 400 ms to refresh the progress text.
            pool.shutdown();
            long since = System.nanoTime();
            while (!pool.awaitTermination(400, TimeUnit.MILLISECONDS)) {
                if (closed) {
                    // On destroy the workers are interrupted and false is returned without fail(),
                    // since the screen is gone.
                    pool.shutdownNow();
                    return false;
                }
                long at = downloaded.get();
                double secs = (System.nanoTime() - since) / 1e9;
                // velocidad media desde que empezo la descarga
                String rate = secs > 1.0 ? size((long) (at / secs)) + "/s" : "";
                // Progress is at*1000/missingBytes capped at 1000, with max(1, ...) guarding
                // division by zero; e.g. 150 MiB of 600 MiB gives 250.
                show("Descargando el juego (versión " + version + ")",
                        String.format(Locale.US,
                                "%s de %s  ·  %d de %d archivos  ·  %s",
                                size(at), size(missingBytes), done.get(), missing.size(), rate),
                        (int) Math.min(1000, at * 1000 / Math.max(1, missingBytes)));
            }
            // Taken under the same lock the workers write with; the pool has terminated here, so
            // every appended line is written out.
            synchronized (ledger) {
                ledger.flush();
            }
        }
        // Any single file failing makes the whole pass fail, though files already moved and logged
        // stay for the next pass.
        if (aborted.get()) {
            fail("Se cortó la descarga (" + why[0] + ").", false);
            return false;
        }
        return true;
    }

    private void downloadOne(String base, File root, Entry entry, AtomicLong downloaded) throws Exception {
        File target = new File(root, entry.path);
        File parent = target.getParentFile();
        // mkdirs can return false when another worker created the same folder first, so
        // isDirectory is checked again before giving up.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("no se pudo crear la carpeta");
        }
        // Data goes to a sibling .part file so the real target is replaced only after size and
        // hash match.
        File partial = new File(target.getPath() + ".part");
        Exception lastError = null;

        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            // Counts only this attempt's bytes so a failure can remove exactly them from the
            // shared total.
            long wroteThisTime = 0;
            try {
                // A fresh digest each try, because every attempt restarts the body from byte zero.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                HttpURLConnection connection = open(base + encode(entry.path));
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        wroteThisTime += read;
                        downloaded.addAndGet(read);
                        // Checked after every buffer so destroying the activity stops even a large
                        // file within one read.
                        if (closed) throw new IOException("cancelado");
                    }
                } finally {
                    connection.disconnect();
                }
                // Both the byte count and the lowercase hex SHA-256 must match; parse lowercases
                // the listed hash, so manifest case does not matter.
                if (wroteThisTime != entry.size || !hex(digest.digest()).equals(entry.hash)) {
                    throw new IOException("el archivo no coincide con la lista");
                }
                Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (Exception err) {
                lastError = err;
                // se deshace lo de esta vuelta para que la barra no mienta
                downloaded.addAndGet(-wroteThisTime);
                partial.delete();
                if (closed) break;
                // Waits 700 ms times the try number, also after the last try before the error is
                // rethrown.
                Thread.sleep(700 * (attempt + 1));
            }
        }
        // The fallback exception only applies if the loop never ran.
        throw lastError != null ? lastError : new IOException("sin respuesta");
    }

    /**
     * Copies the bundled config.ini into the storage root only when that file is absent or empty,
     * so an edited config survives updates.
     */
    private void writeConfigIfMissing(File root) throws IOException {
        File config = new File(root, "config.ini");
        if (config.isFile() && config.length() > 0) return;
        try (InputStream in = getAssets().open("config.ini");
             OutputStream out = new FileOutputStream(config)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        }
    }

    private static String baseUrl(File root) {
        File override = new File(root, "actualizaciones.txt");
        if (override.isFile()) {
            try {
                String url = new String(Files.readAllBytes(override.toPath()), StandardCharsets.UTF_8).trim();
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return url.endsWith("/") ? url : url + "/";
                }
            } catch (IOException ignored) {}
        }
        return UPDATE_URL;
    }

    /**
     * Reads the first whitespace-separated token of android/version.txt as a version code and
     * compares it with this package's; e.g. "57 notes" against installed 56 gives true, and any
     * fetch, parse or lookup error gives false.
     */
    private boolean newerAppAvailable(String base) {
        try {
            String info = new String(fetch(base + "android/version.txt"), StandardCharsets.US_ASCII).trim();
            int newCode = Integer.parseInt(info.split("\\s+")[0]);
            int ours = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            return newCode > ours;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns null for empty or '#' lines, lines without exactly three tab columns, hashes not 64
     * characters long and sizes that are not a long; the path column is kept unchanged.
     */
    private static Entry parse(String line) {
        if (line.isEmpty() || line.charAt(0) == '#') return null;
        String[] cols = line.split("\t");
        if (cols.length != 3 || cols[0].length() != 64) return null;
        try {
            return new Entry(cols[0].toLowerCase(Locale.ROOT), Long.parseLong(cols[1]), cols[2]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Rejects paths containing "..", backslashes or colons or starting with '/', then accepts only
     * paths under one of FOLDERS; e.g. "Data/x.bmd" passes, "config.ini" does not.
     */
    private static boolean wantedHere(String path) {
        if (path.contains("..") || path.contains("\\") || path.contains(":") || path.startsWith("/")) {
            return false;
        }
        for (String folder : FOLDERS) {
            if (path.startsWith(folder)) return true;
        }
        return false;
    }

    /**
     * Maps path to hash through parse, so a later line for the same path wins; lines appended
     * during an interrupted download thus override older ones.
     */
    private static Map<String, String> readApplied(File file) {
        Map<String, String> have = new HashMap<>();
        if (!file.isFile()) return have;
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            for (String line : text.split("\n")) {
                Entry entry = parse(line);
                if (entry != null) have.put(entry.path, entry.hash);
            }
        } catch (IOException ignored) {}
        return have;
    }

    /**
     * Sets 15 s connect and 30 s read timeouts with caching off; any status other than 200
     * disconnects and throws, so callers only get connections ready to read.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        // Sin compresion: el tamano y el hash se comparan con los bytes tal cual llegan.
        connection.setRequestProperty("Accept-Encoding", "identity");
        // getResponseCode sends the request and waits for the status line.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("respuesta " + code);
        }
        return connection;
    }

    /**
     * Buffers the whole body in memory; it is used only for the manifest, its signature and the
     * version text.
     */
    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Builds the RSA key from the Base64 constants and checks a SHA256withRSA signature over the
     * raw manifest bytes; any decoding or crypto error returns false, which work() treats as an
     * invalid signature.
     */
    private static boolean verify(byte[] data, String signatureBase64) {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PublicKey key = factory.generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, Base64.decode(KEY_MODULUS, Base64.DEFAULT)),
                    new BigInteger(1, Base64.decode(KEY_EXPONENT, Base64.DEFAULT))));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update(data);
            return signature.verify(Base64.decode(signatureBase64, Base64.DEFAULT));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Encodes each segment separately so '/' stays a separator; URLEncoder's '+' for spaces
     * becomes %20, e.g. "Data/My File.bmd" becomes "Data/My%20File.bmd".
     */
    private static String encode(String path) throws IOException {
        StringBuilder url = new StringBuilder();
        for (String part : path.split("/")) {
            if (url.length() > 0) url.append('/');
            url.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
        }
        return url.toString();
    }

    /**
     * Two lowercase digits per byte; b & 0xFF turns negative bytes positive, e.g. -1 becomes "ff".
     */
    private static String hex(byte[] data) {
        StringBuilder text = new StringBuilder(data.length * 2);
        for (byte b : data) text.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return text.toString();
    }

    /**
     * Binary units: from 1 GiB two decimals in GB, from 1 MiB whole MB, otherwise whole KB; e.g.
     * 1,572,864 bytes shows "2 MB" and 3,221,225,472 shows "3.00 GB".
     */
    private static String size(long bytes) {
        if (bytes >= (1L << 30)) return String.format(Locale.US, "%.2f GB", bytes / (double) (1L << 30));
        if (bytes >= (1L << 20)) return String.format(Locale.US, "%.0f MB", bytes / (double) (1L << 20));
        return String.format(Locale.US, "%.0f KB", bytes / 1024.0);
    }
}
