/*
 * Visit statuses a region can carry, each with a fixed integer id; the id, not the constant, is
 * what gets stored and passed between screens, and fromId maps it back.
 */
package com.pelridor.visited.core.model.state;

public enum Selection {
    CLEAR(0), LIVED(1), BEEN(2), WANT(3);

    private final int id;

    Selection(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * CLEAR for an unknown id.
     */
    public static Selection fromId(int id) {
        for (Selection selection : values()) {
            if (selection.id == id) {
                return selection;
            }
        }
        return CLEAR;
    }
}
