// Stand-in for the BBS mod's mchorse.bbs_mod.compat.BbsUiTheme: the UI theme settings (primary colour as a value
// that can be read and set).
package mchorse.bbs_mod.compat;

public final class BbsUiTheme {
    public static final Value primaryColor = new Value(0x0088FF);

    private BbsUiTheme() {
    }

    public static final class Value {
        private int value;

        Value(int value) {
            this.value = value;
        }

        public int get() {
            return this.value;
        }

        public void set(int value) {
            this.value = value;
        }
    }
}
