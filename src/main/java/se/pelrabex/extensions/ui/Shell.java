/*
 * Declares what the application shell offers: its current state, a busy flag, editing a symbol in
 * a named tab and opening a model. StatusIcon is an icon with visibility, clickability and
 * property change listeners, given a PopupUtil that supplies a component and a point.
 */
package se.pelrabex.extensions.ui;

import java.awt.Component;
import java.awt.Point;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModelHeader;

public interface Shell {

    enum ShellState {
        REPOSITORY_MANAGER,
        MODELING
    }

    interface PopupUtil {

        Component getComponent();

        Point getLocation();
    }

    interface StatusIcon {

        void setPopupUtil(PopupUtil popupUtil);

        void addPropertyChangeListener(PropertyChangeListener l);

        void removePropertyChangeListener(PropertyChangeListener l);

        void clicked();

        Icon getIcon();

        boolean isClickable();

        boolean isVisible();
    }

    ShellState getState();

    void setBusy(boolean busy);

    void edit(MTCompleteSymbol symbol, String tab);

    void open(MTModelHeader model);
}
