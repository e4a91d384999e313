/*
 * Parses a filter definition text into GLSL vertex and fragment sources, header settings and a
 * list of tunable uniforms, and builds GlFilterDrawer instances from them. The text begins with
 * semicolon-separated "key value" settings. After them come a //FRAGMENT section and optionally a
 * //VERTEX section, in either order. Without //VERTEX, a default vertex shader loaded once from a
 * raw resource is shared by all filters. The fragment source gets the uSampler and vTextureCoord
 * declarations if they are missing, and a precision line is placed first. Each uniform except
 * uSampler becomes a UniformParam.
 */
package miv.astudio.core.decor.filters;

import android.os.Handler;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.common.Utils;
import miv.astudio.core.gl.GlFilterDrawer;
import miv.astudio.core.gl.utils.GlShader;

public class VideoFilter {
    private static final String TAG = "VideoFilter";

    public static final String USAMPLER = "uSampler";

    private static Pattern vTextureCoordPattern;
    private static Pattern uSamplerPattern;
    private static Pattern precisionPattern;
    private static Pattern uniformPattern;
    private static String defVertex;
    private String name;
    private final Handler handler;
    private String id;
    private String group;
    private String author;
    private String vertex;
    private String fragment;
    private final LinkedList<UniformParam> uniformParamsList = new LinkedList<>();
    private boolean alphaFlag = false;

    public VideoFilter(String text, Handler handler) {
        this.handler = handler;

        // Markers are found case-insensitively by upper-casing the text. The offsets +10 and +8
        // used below skip the lengths of //FRAGMENT and //VERTEX.
        int fragmentIndex = text.toUpperCase().indexOf("//FRAGMENT");
        int vertexIndex = text.toUpperCase().indexOf("//VERTEX");
        String config = null;
        if (vertexIndex == -1) {
            if (fragmentIndex != -1) {
                config = text.substring(0, fragmentIndex);
                this.fragment = text.substring(fragmentIndex + 10).trim();
            } else {
                // Without either marker, the header ends at the first blank line, with CRLF or LF
                // line endings.
                fragmentIndex = text.toUpperCase().indexOf("\r\n\r\n");
                if (fragmentIndex == -1) {
                    fragmentIndex = text.toUpperCase().indexOf("\n\n");
                }
                config = text.substring(0, fragmentIndex);
                this.fragment = text.substring(fragmentIndex).trim();
            }

            if (VideoFilter.defVertex == null) {
                VideoFilter.defVertex = Utils.getStringFromRaw(R.raw.gl_def_vertex);
            }
            this.vertex = VideoFilter.defVertex;
        } else {
            // Vertex before fragment: the fragment is cut off the end first, so the vertex runs up
            // to //FRAGMENT and the header is everything before //VERTEX.
            if (fragmentIndex > vertexIndex) {
                this.fragment = text.substring(fragmentIndex + 10).trim();
                text = text.substring(0, fragmentIndex);
            }
            this.vertex = text.substring(vertexIndex + 8).trim();

            config = text.substring(0, vertexIndex);
            // Fragment before vertex: the fragment lies between the two markers, and the header
            // ends at //FRAGMENT.
            if (fragmentIndex < vertexIndex) {
                this.fragment = config.substring(fragmentIndex + 10).trim();
                config = config.substring(0, fragmentIndex);
            }

        }
        // Example: //name Old_TV gives key name and value Old TV. A leading // is stripped from
        // the key, and keys are lowercased. Entries without a space and unknown keys are ignored.
        // alpha is enabled only by the exact value enable.
        String[] configArray = config.split(";");
        for (String it : configArray) {
            it = it.trim();
            int firstSpace = it.indexOf(" ");
            if (firstSpace != -1) {
                String value = it.substring(firstSpace + 1).trim();
                switch (it.substring(0, firstSpace).toLowerCase().replace("//", "").trim()) {
                    case "alpha":
                        this.alphaFlag = Utils.equals("enable", value);
                        break;
                    case "id":
                        this.id = value;
                        break;
                    case "name":
                        this.name = value.replace("_", " ");
                        break;
                    case "author":
                        this.author = value.replace("_", " ");
                        break;
                    case "group":
                        this.group = value.replace("_", " ");
                        break;
                }
            }
        }
        A.getTranslate().needTranslate(this.group, this.name);

        this.fragment = this.fragment.trim();
        this.vertex = this.vertex.trim();

        if (precisionPattern == null) {
            precisionPattern = Pattern.compile("\\s*(precision.+\r?\n)");
        }
        Matcher m;
        String highPrecision = null;
        // Only the glitch filter keeps its own precision line. The first match is cut out and
        // later put back at the very top. Every other filter gets mediump prepended instead.
        if (id.equals("glitch")) {
            m = precisionPattern.matcher(this.fragment);
            if (m.find()) {
                highPrecision = m.group();
                fragment = fragment.replace(highPrecision, "").trim();
            }
        }

        if (uSamplerPattern == null) {
            uSamplerPattern = Pattern.compile("\\s*uniform\\s+sampler2D\\s+uSampler\\s*;");
        }
        m = uSamplerPattern.matcher(this.fragment);
        if (!m.find()) {
            // Each declaration is prepended before the precision line is added, so precision ends
            // up first.
            this.fragment = "uniform sampler2D uSampler;\r\n" + this.fragment;
        }

        if (vTextureCoordPattern == null) {
            vTextureCoordPattern = Pattern.compile("\\s*varying\\s+vec2\\s+vTextureCoord\\s*;");
        }
        m = vTextureCoordPattern.matcher(this.fragment);
        if (!m.find()) {
            this.fragment = "varying vec2 vTextureCoord;\r\n" + this.fragment;
        }

        if (highPrecision != null) {
            this.fragment = highPrecision + "\r\n\r\n" + fragment;
        } else {
            this.fragment = "precision mediump float;\r\n\r\n" + fragment;
        }

        if (uniformPattern == null) {
            // Groups: 1 is the type, 2 is the name, 4 is the comment text up to the line end.
            // Example: uniform float uPower; // user 0.5 gives float, uPower and user 0.5.
            uniformPattern = Pattern.compile("\\s*uniform\\s*(\\S+)\\s*(\\S+)\\s*;\\s*(//\\s*(.*))?");
        }
        m = uniformPattern.matcher(this.fragment);
        while (m.find()) {
            if (!m.group(2).equals(VideoFilter.USAMPLER)) {
                // A uniform whose comment fails to parse is left out, and the rest are still read.
                try {
                    this.uniformParamsList.add(new UniformParam(m.group(1).trim(), m.group(2).trim(), m.group(4)));
                } catch (Exception e) {
                    L.e(TAG, "parse uniform fragment", e);
                }
            }
        }
        // Vertex uniforms follow the fragment ones. A name declared in both shaders is listed
        // twice.
        m = uniformPattern.matcher(this.vertex);
        while (m.find()) {
            if (!m.group(2).equals(VideoFilter.USAMPLER)) {
                try {
                    this.uniformParamsList.add(new UniformParam(m.group(1).trim(), m.group(2).trim(), m.group(4)));
                } catch (Exception e) {
                    L.e(TAG, "parse uniform vertex", e);
                }
            }
        }
    }

    public boolean existsUserSetupParam() {
        for (UniformParam uniformParam : this.uniformParamsList) {
            if (uniformParam.isOwnerUser()) {
                return true;
            }
        }

        return false;
    }

    public LinkedList<UniformParam> getUniformParamsList() {
        return uniformParamsList;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Builds a new GlShader per call. Each drawer gets its own copy of the list, holding the same
     * UniformParam objects. Returns null on failure, and DecorLooperThread then adds no drawer.
     */
    public GlFilterDrawer createGlEffectDrawer(VideoFilterCfg filterCfg) {
        GlFilterDrawer out = null;
        try {
            GlShader glShader = new GlShader(this.vertex, this.fragment);
            out = new GlFilterDrawer(this, glShader, filterCfg, new LinkedList<>(this.uniformParamsList));
        } catch (Exception e) {
            L.e(TAG, "createGlEffectDrawer " + filterCfg.getId(), e);
        }

        return out;
    }

    public boolean getAlpha() {
        return this.alphaFlag;
    }

    public String getAuthor() {
        return this.author;
    }

    public String getGroup() {
        return this.group;
    }
}
