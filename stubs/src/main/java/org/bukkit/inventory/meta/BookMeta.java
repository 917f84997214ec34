// Stand-in for the Paper API type org.bukkit.inventory.meta.BookMeta (GalteVik's stand-in server, not Paper).
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;

/** A book's title, author and pages. */
public class BookMeta extends ItemMeta {
    private Component title, author;
    private List<Component> pages = new ArrayList<>();

    public Component title() { return title; }
    public BookMeta title(Component title) { BookMeta c = clone(); c.title = title; return c; }
    public Component author() { return author; }
    public BookMeta author(Component author) { BookMeta c = clone(); c.author = author; return c; }
    public List<Component> pages() { return new ArrayList<>(pages); }

    /** As in Paper (Adventure's Book): a copy of this meta with these pages. */
    public BookMeta pages(List<Component> pages) { BookMeta c = clone(); c.pages = new ArrayList<>(pages); return c; }
    public BookMeta pages(Component... pages) { return pages(List.of(pages)); }
    public Component page(int page) { return pages.get(page - 1); }

    /** Stand-in: sets the fields in place (the server's signing). */
    public void setBook(Component title, Component author, List<Component> pages) {
        this.title = title; this.author = author; this.pages = new ArrayList<>(pages);
    }

    @Override public boolean isEmpty() { return super.isEmpty() && title == null && author == null && pages.isEmpty(); }

    @Override public BookMeta clone() {
        BookMeta c = (BookMeta) super.clone();
        c.pages = new ArrayList<>(pages);
        return c;
    }
}
