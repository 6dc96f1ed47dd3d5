// Stand-in for the BBS mod's UI icon handle: only a name, nothing is drawn.
package mchorse.bbs_mod.ui.utils.icons;

public final class Icon {
    public final String id;

    public Icon(String id) {
        this.id = id;
    }
}
