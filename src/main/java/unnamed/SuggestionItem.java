/*
 * Holds one suggestion text, fixed at creation, for SuggestionAdapter's rows.
 */
package unnamed;

/**
 * One search suggestion text.
 */
public class SuggestionItem {
    private final String text;

    public SuggestionItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
