// Stand-in for the BBS mod's mchorse.bbs_mod.l10n.keys.IKey: a text label read when shown.
package mchorse.bbs_mod.l10n.keys;

@FunctionalInterface
public interface IKey {
    String get();

    static IKey constant(String text) {
        return () -> text;
    }
}
