/*
 * Runs media export jobs through one shared MediaExporter and relays its events to registered
 * listeners. Each public job method wraps a Uri in a GlMediaItem when given one, hands the item or
 * list to the exporter as its sources together with the stored Context, sets either a Uri or a
 * path as the output, and starts one of the exporter's async methods. The exporter's progress,
 * completion, failure and cancel callbacks are forwarded to every GlFilterListener held in a
 * concurrent queue, so listeners can be added or removed while a relay loop runs. instance builds
 * the single object on first use and keeps that call's Context for every later job.
 */
package com.dalnolin.mediakit;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dalnolin.mediakit.base.EditItems;
import com.dalnolin.mediakit.encoder.CodecSpec;
import com.dalnolin.mediakit.encoder.MediaExporter;
import com.dalnolin.mediakit.log.DefaultLogger;
import com.dalnolin.mediakit.log.Logger2;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterListener;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.render.gl.GlMediaItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MediaKit {
    /**
     * Character table read only through decodeString; callers pass a slice and a key, and the
     * slices used here are 0–196, 196–218, 218–219, 219–221, 221–223 and 223–231.
     */
    private static short[] encodedStrings = {6578, 6551, 6556, 6540, 6559, 6540, 6535, 6622, 6551, 6544, 6552, 6545, 6622, 6592,
            6592, 6592, 6622, 6644, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595,
            6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595,
            6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6644, 6574, 6559, 6557, 6549, 6559, 6553, 6555,
            6622, 6544, 6559, 6547, 6555, 6596, 6622, 6557, 6545, 6547, 6608, 6556, 6555, 6555, 6552, 6608, 6547, 6555,
            6554, 6551, 6559, 6549, 6551, 6538, 6644, 6588, 6539, 6551, 6546, 6554, 6622, 6538, 6535, 6542, 6555, 6596,
            6622, 6540, 6555, 6546, 6555, 6559, 6541, 6555, 6644, 6568, 6555, 6540, 6541, 6551, 6545, 6544, 6622, 6557,
            6545, 6554, 6555, 6596, 6622, 6601, 6603, 6644, 6568, 6555, 6540, 6541, 6551, 6545, 6544, 6622, 6544, 6559,
            6547, 6555, 6596, 6622, 6606, 6608, 6606, 6608, 6606, 6608, 6601, 6603, 6644, 6595, 6595, 6595, 6595, 6595,
            6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595,
            6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595, 6595,
            6595, 6644, -22207, -22153, -22170, -22222, -22156, -22149, -22146, -22170, -22153, -22176, -22222, -22156,
            -22147, -22176, -22222, -22145, -22153, -22154, -22149, -22157, -22232, -22222, -24441, -30142, -30120,
            -21078, -21083, 19267, 19307, 19306, 19303, 19311, 19269, 19303, 19322};
    /**
     * Passed to exporter.setSources by every job method and kept for as long as the singleton
     * lives.
     */
    private Context context;
    private Logger2 logger;
    /**
     * One exporter serves every job, so each job method sets the sources and output on this same
     * object just before it starts.
     */
    private MediaExporter exporter;
    /**
     * Stays null until the first instance call creates the object.
     */
    private static MediaKit mediaKit;
    /**
     * Iteration over this queue is weakly consistent, so a listener added or removed during a
     * relay loop causes no ConcurrentModificationException. Duplicates are allowed: a listener
     * added twice gets each event twice, and removeRenderListener takes out one occurrence.
     */
    private ConcurrentLinkedQueue<GlFilterListener> listeners;
    /**
     * Log tag for the version line and the filter dumps; it is set once in the static block.
     */
    private static String TAG;

    static {
        MediaKit.mediaKit = null;
        // Built from the eight entries 223–230 of the table.
        MediaKit.TAG = decodeString(223, 231, 19214);
    }

    /** Decodes an XOR-obfuscated string from the table. */
    private static String decodeString(int start, int end, int key) {
        // The result has end - start chars, so a slice such as 219–221 yields a two-char string;
        // start must not exceed end, or creating the array throws.
        char[] decoded = new char[(end - start)];
        for (int i = 0; i < (end - start); i++) {
            // The int result of the XOR is cast to char, which keeps its low 16 bits, so negative
            // table entries and negative keys still map to valid chars.
            decoded[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(decoded);
    }

    /**
     * Only reachable through instance, so exactly one exporter and one listener queue exist for
     * each MediaKit object.
     */
    private MediaKit(final Context context) {
        this.listeners = new ConcurrentLinkedQueue<GlFilterListener>();
        this.context = context;
        this.logger = new DefaultLogger();
        (this.exporter = new MediaExporter()).setSpec(CodecSpec.DEFAULT);
        // Registered once here; each of its four callbacks walks the queue and passes the same
        // event, with the same progress value or exception object, to every queued listener in
        // insertion order.
        this.exporter.setListener(new MediaExporter.ExportListener() {
            @Override
            public void onCanceled() {
                for (final GlFilterListener next : MediaKit.this.listeners) {
                    if (next != null) {
                        next.onCanceled();
                    }
                }
            }

            @Override
            public void onCompleted() {
                for (final GlFilterListener next : MediaKit.this.listeners) {
                    if (next != null) {
                        next.onCompleted();
                    }
                }
            }

            @Override
            public void onFailed(final Exception ex) {
                for (final GlFilterListener next : MediaKit.this.listeners) {
                    if (next != null) {
                        next.onFailed(ex);
                    }
                }
            }

            @Override
            public void onProgress(final double progress) {
                for (final GlFilterListener next : MediaKit.this.listeners) {
                    if (next != null) {
                        next.onProgress(progress);
                    }
                }
            }
        });
        // Runs inside the constructor, so the version line is logged once, when the singleton is
        // created.
        this.printVersion();
    }

    /**
     * Only the first call creates the object; later calls return it and ignore their Context
     * argument.
     */
    public static MediaKit instance(final Context context) {
        if (MediaKit.mediaKit == null) {
            MediaKit.mediaKit = new MediaKit(context);
        }
        return MediaKit.mediaKit;
    }

    private void printVersion() {
        // Logs the 196-char slice at info level.
        Log.i(MediaKit.TAG, decodeString(0, 196, 6654));
    }

    /**
     * ConcurrentLinkedQueue rejects null, so passing null throws NullPointerException.
     */
    public void addRenderListener(final GlFilterListener glFilterListener) {
        this.listeners.add(glFilterListener);
    }

    public void cancel() {
        this.exporter.cancel();
    }

    public void clearRenderListeners() {
        this.listeners.clear();
    }

    /**
     * Writes one debug line: a fixed prefix, the media id and the one-char separator, then for
     * each filter type its name, a two-char joiner, the EditItems' toString and the separator. A
     * null or empty config writes a two-char placeholder and the separator instead.
     */
    public void dumpFilter(final String mediaId, final GlFilterConfig glFilterConfig) {
        final StringBuilder sb = new StringBuilder();
        sb.append(decodeString(196, 218, -22254));
        sb.append(mediaId);
        // The same one-char separator follows the id and every entry, so the fields of a line can
        // be split on it.
        final String separator = decodeString(218, 219, -24435);
        sb.append(separator);
        // A null config and an empty config take the same placeholder branch.
        if (glFilterConfig != null && glFilterConfig.getConfigs().size() > 0) {
            for (final Map.Entry<GlFilterType, EditItems> entry : glFilterConfig.getConfigs().entrySet()) {
                sb.append(entry.getKey());
                sb.append(decodeString(219, 221, -30088));
                sb.append(entry.getValue());
                sb.append(separator);
            }
        } else {
            sb.append(decodeString(221, 223, -21020));
            sb.append(separator);
        }
        Log.d(MediaKit.TAG, sb.toString());
    }

    /**
     * Logs one line per item, in list order; a null list throws.
     */
    public void dumpFilters(final List<GlMediaItem> list) {
        for (final GlMediaItem glMediaItem : list) {
            this.dumpFilter(glMediaItem.getMediaId(), glMediaItem.getConfig());
        }
    }

    /**
     * The Uri overloads build an item with only the media Uri set and delegate to the GlMediaItem
     * overloads below.
     */
    public void image2Video(final Uri uri, final Uri outputUri, final long durationMs) {
        this.image2Video(new GlMediaItem.Builder().setMediaUri(uri).build(), outputUri, durationMs);
    }

    public void image2Video(final Uri uri, final String outputPath, final long durationMs) {
        this.image2Video(new GlMediaItem.Builder().setMediaUri(uri).build(), outputPath, durationMs);
    }

    public void image2Video(final GlMediaItem glMediaItem, final Uri outputUri, final long durationMs) {
        // The single item is wrapped in an immutable one-element list, which is the form
        // setSources takes for multi-item jobs too.
        this.exporter.setSources(this.context, Collections.singletonList(glMediaItem));
        this.exporter.setOutputUri(outputUri);
        // durationMs is the only job-specific argument; the item and output come from the setters
        // above.
        this.exporter.exportImageVideoAsync(durationMs);
    }

    public void image2Video(final GlMediaItem glMediaItem, final String outputPath, final long durationMs) {
        this.exporter.setSources(this.context, Collections.singletonList(glMediaItem));
        this.exporter.setOutputPath(outputPath);
        this.exporter.exportImageVideoAsync(durationMs);
    }

    public void removeRenderListener(final GlFilterListener glFilterListener) {
        this.listeners.remove(glFilterListener);
    }

    public void reverseVideo(final Uri uri, final Uri outputUri) {
        this.reverseVideo(new GlMediaItem.Builder().setMediaUri(uri).build(), outputUri);
    }

    public void reverseVideo(final Uri uri, final String outputPath) {
        this.reverseVideo(new GlMediaItem.Builder().setMediaUri(uri).build(), outputPath);
    }

    public void reverseVideo(final GlMediaItem glMediaItem, final Uri outputUri) {
        this.exporter.setSources(this.context, Collections.singletonList(glMediaItem));
        this.exporter.setOutputUri(outputUri);
        // Starts exportAtSizeAsync with no arguments, so the item and output set just above are
        // all it gets.
        this.exporter.exportAtSizeAsync();
    }

    public void reverseVideo(final GlMediaItem glMediaItem, final String outputPath) {
        this.exporter.setSources(this.context, Collections.singletonList(glMediaItem));
        this.exporter.setOutputPath(outputPath);
        this.exporter.exportAtSizeAsync();
    }

    /**
     * Logs every item's filter config before the export starts, then passes the whole list, not a
     * single item, to the exporter.
     */
    public void setFilter(final List<GlMediaItem> list, final Uri outputUri) {
        this.dumpFilters(list);
        this.exporter.setSources(this.context, list);
        this.exporter.setOutputUri(outputUri);
        this.exporter.exportCompositionAsync();
    }

    public void setFilter(final List<GlMediaItem> list, final String outputPath) {
        this.dumpFilters(list);
        this.exporter.setSources(this.context, list);
        this.exporter.setOutputPath(outputPath);
        this.exporter.exportCompositionAsync();
    }

    /**
     * Unlike the other jobs, this one has no Uri-output overload.
     */
    public void setVideoCover(final Uri uri, final Uri coverUri, final String outputPath) {
        this.setVideoCover(new GlMediaItem.Builder().setMediaUri(uri).build(), coverUri, outputPath);
    }

    /**
     * The cover URI is passed to remuxAsync. The output is always a path here.
     */
    public void setVideoCover(final GlMediaItem glMediaItem, final Uri coverUri, final String outputPath) {
        this.exporter.setSources(this.context, Collections.singletonList(glMediaItem));
        this.exporter.setOutputPath(outputPath);
        this.exporter.remuxAsync(coverUri);
    }

    /**
     * Both Uri overloads delegate; the export itself starts exportTrimAsync.
     */
    public void snapAudio(final Uri uri, final Uri outputUri) {
        this.snapAudio(new GlMediaItem.Builder().setMediaUri(uri).build(), outputUri);
    }

    public void snapAudio(final Uri uri, final String outputPath) {
        this.snapAudio(new GlMediaItem.Builder().setMediaUri(uri).build(), outputPath);
    }

    public void snapAudio(final GlMediaItem glMediaItem, final Uri outputUri) {
        this.exporter.setSources(this.context, Collections.singletonList(glMediaItem));
        this.exporter.setOutputUri(outputUri);
        this.exporter.exportTrimAsync();
    }

    public void snapAudio(final GlMediaItem glMediaItem, final String outputPath) {
        this.exporter.setSources(this.context, Collections.singletonList(glMediaItem));
        this.exporter.setOutputPath(outputPath);
        this.exporter.exportTrimAsync();
    }
}
