// Stand-in for the BBS mod's mchorse.bbs_mod.ui.utils.icons.Icons: the icon set the project names.
package mchorse.bbs_mod.ui.utils.icons;

public final class Icons {
    public static final Icon FOLDER = new Icon("folder");
    public static final Icon REFRESH = new Icon("refresh");
    public static final Icon TRASH = new Icon("trash");
    public static final Icon COPY = new Icon("copy");

    private Icons() {
    }
}
