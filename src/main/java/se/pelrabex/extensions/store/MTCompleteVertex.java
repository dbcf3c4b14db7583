/*
 * Places a symbol in a model as a rectangle plus the symbol's ID. The model and symbol references
 * are set by link after loading, and serialization skips them.
 */
package se.pelrabex.extensions.store;

import java.awt.Rectangle;
import java.io.Serializable;

public class MTCompleteVertex implements Serializable {

    private String symbolID;
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean breakdownSymbol;
    private transient MTCompleteModel model;
    private transient MTCompleteSymbol symbol;

    String getSymbolID() {
        return symbolID;
    }

    public Rectangle getBounds() {
        // Returns a new Rectangle on each call, so changing it does not move the vertex.
        return new Rectangle(x, y, width, height);
    }

    public boolean isBreakdownSymbol() {
        return breakdownSymbol;
    }

    public MTCompleteSymbol getSymbol() {
        return symbol;
    }

    public MTSymbolType getType() {
        // Needs link to have run first; before that, symbol is null.
        return symbol.getType();
    }

    public MTCompleteModel getModel() {
        return model;
    }

    void link(MTCompleteModel model, MTCompleteSymbol symbol) {
        this.model = model;
        this.symbol = symbol;
    }
}
