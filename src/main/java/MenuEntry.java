import java.util.Vector;

/**
 * One entry of the menu tree MenuView walks. value is the entry's id (MenuView returns it negated
 * when a kind 1 submenu opens); kind 1 opens a submenu, -1 goes back, -2 is inert, -3 draws no
 * label, any other kind is returned as the command.
 */
public final class MenuEntry {
  MenuEntry parent;
  Vector children = new Vector();
  int id;
  int kind;
  int value;
  String text;

  final void addItem(int id, int kind, String text)
  {
    MenuEntry entry = new MenuEntry();
    entry.parent = this;
    entry.id = id;
    entry.value = id;
    entry.kind = kind;
    entry.text = text;
    children.addElement(entry);
  }

  // a direct child by id, or null
  final MenuEntry getItem(int id)
  {
    for (int i = 0; i < children.size(); i++) {
      MenuEntry entry = (MenuEntry)children.elementAt(i);
      if (entry.id == id) return entry;
    }
    return null;
  }
}
