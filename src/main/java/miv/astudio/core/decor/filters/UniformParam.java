/*
 * Describes one GLSL uniform of a filter shader, built from its type, its name and the text after
 * its // comment. That text is parsed into an owner, a default value and an optional {…} block.
 * The block becomes a Setup holding a control type, a quoted title and optional [params]. Values
 * for user-owned uniforms come from getUserValue, and values for app-owned ones from getAppValue.
 */
package miv.astudio.core.decor.filters;

import android.opengl.Matrix;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import miv.astudio.common.Colors;
import miv.astudio.common.L;

public class UniformParam {
    private static final String TAG = "UniformParam";
    private String name;
    private String type;
    private String owner;
    private String def;
    private Setup setup;
    private static Pattern commentPattern;
    private static Pattern setupPattern;

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }

    public Setup getSetup() {
        return this.setup;
    }

    /**
     * For float: a Double is narrowed, a Float is passed through, and any other non-null type
     * gives 0f. A null param falls back to def parsed as a float, or 0f when def is absent. For
     * vec3, Colors.toFloatArray gets the param or def. Other types, and any exception such as a
     * non-numeric def, give null.
     */
    public Object getUserValue(Object param) {
        Object out = null;

        try {
            switch (this.type) {
                case "float": {
                    if (param != null) {
                        if (param instanceof Double) {
                            return ((Double) param).floatValue();
                        } else if (param instanceof Float) {
                            return param;
                        }
                    } else if (this.def != null) {
                        return Float.valueOf(def);
                    }
                    return 0f;
                }
                case "vec3": {
                    return Colors.toFloatArray(param != null ? param : this.def);
                }
            }
        } catch (Exception e) {
            L.e(TAG, "getValue", e);
        }

        return out;
    }

    /**
     * Only mat4 has an app value: a new 4×4 identity matrix on each call. Other types give null.
     */
    public Object getAppValue() {

        Object out = null;
        switch (this.type) {
            case "mat4": {
                float[] appMatrix = new float[16];
                Matrix.setIdentityM(appMatrix, 0);
                return appMatrix;
            }
        }
        return out;
    }

    public boolean isOwnerUser() {
        return this.owner != null && this.owner.equals("user");
    }

    public boolean isOwnerApp() {
        return this.owner != null && this.owner.equals("app");
    }

    public String getDef() {
        return this.def;
    }

    public UniformParam(String type, String name, String text) {
        this.type = type;
        this.name = name;
        if (text != null) {
            text = text.trim();
            if (commentPattern == null) {
                // Compiled once and shared by all instances. Example: user 0.5 {slider "Strength"
                // [0 1]} gives owner user, def 0.5 and setup text slider "Strength" [0 1].
                commentPattern = Pattern.compile("\\s*(\\S+)\\s+(\\S+)\\s*(\\{\\s*(.+)\\s*\\})?");
            }
            Matcher m = commentPattern.matcher(text);
            // Uses find, so leading text is tolerated. With no match, owner, def and setup stay
            // null, and the uniform is owned by neither user nor app.
            if (m.find()) {
                owner = m.group(1);
                def = m.group(2);
                String setup = m.group(4);
                if (setup != null && setup.length() > 0) {
                    this.setup = new Setup(setup);
                }
            }
        }
    }

    public static class Setup {
        private String title;
        private String type;
        private String params;

        public Setup(String text) {
            if (setupPattern == null) {
                // For slider "Strength" [0 1] this gives type slider, title Strength and params 0
                // 1. The title is greedy up to the last quote.
                setupPattern = Pattern.compile("\\s*(\\S+)\\s+\"(.*)\"(\\s+\\[\\s*(.+)\\]\\s*)?");
            }
            Matcher m = setupPattern.matcher(text);
            if (m.find()) {
                this.type = m.group(1);
                if (this.type != null) {
                    this.type = this.type.trim();
                }
                this.title = m.group(2);
                if (this.title != null) {
                    this.title = this.title.trim();
                }
                this.params = m.group(4);
                if (this.params != null) {
                    this.params = this.params.trim();
                }
            } else {
                // The exception leaves the UniformParam constructor. VideoFilter catches it and
                // skips that uniform.
                throw new RuntimeException("Parse setup " + text);
            }
        }

        public String getType() {
            return this.type;
        }

        public String getTitle() {
            return this.title;
        }

        public String getParams() {
            return this.params;
        }
    }
}
