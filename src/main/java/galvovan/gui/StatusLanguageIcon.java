/*
 * Shows the current language's locale icon in the shell's status bar and keeps that icon and the
 * clickable flag in step with the store through repository and language listeners. Changes are
 * announced as "icon" and "clickable" property-change events to the listeners the shell adds. A
 * "set-current-language" ShellAction bound to Ctrl+L is registered as a service; clicking the icon
 * or pressing the shortcut opens SwitchLanguagePopup at the position given by the PopupUtil.
 * dispose must be called to unregister the service and detach both store listeners.
 */
package galvovan.gui;

import galvovan.Application;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Icon;
import javax.swing.KeyStroke;

import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class StatusLanguageIcon implements Shell.StatusIcon {

    private final MTStore store;
    private final ShellImpl shell;
    private final PropertyChangeSupport pcs;
    /**
     * True only while the store has more than one current language. For example, two languages
     * make it true and one makes it false.
     */
    private boolean clickable;
    private Icon icon;
    private MTRepositoryStateListener repoListener;
    private MTLanguageListener langListener;
    private ShellAction switchAction;
    private Shell.PopupUtil popupUtil;
    private ServiceRegistration serviceReg;

    public StatusLanguageIcon(MTStore store, ShellImpl shell) {
        this.store = store;
        this.shell = shell;
        pcs = new PropertyChangeSupport(this);
        icon = new HiDpiIcon(store.getCurrentLanguage().getLocale().getIconURL());
        clickable = store.getCurrentLanguages().size() > 1;
        // The listener is stored as it is added so that dispose can remove the same instance.
        store.addRepositoryStateListener(repoListener = new MTRepositoryStateListener() {

            @Override
            public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            }

            @Override
            public void workspaceOpened(MTWorkspaceHeader workspace) {
                // The icon is rebuilt from the store's current language each time a workspace
                // opens.
                updateIcon();
            }

            @Override
            public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            }
        });
        store.addLanguageListener(langListener = new MTLanguageListener() {

            @Override
            public void languageAdded(MTLanguage language) {
                updateClickable();
            }

            @Override
            public void languageEdited(MTLanguage language) {
                // Edits to other languages are ignored, because only the current language's icon
                // is displayed.
                if(language.equals(store.getCurrentLanguage())) {
                    updateIcon();
                }
            }

            @Override
            public void languageRemoved(MTLanguage language) {
                updateClickable();
            }

            @Override
            public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
                updateIcon();
            }
        });

        // The action is published through the extension framework so the shell can trigger it from
        // the keystroke as well as from clicks.
        switchAction = new ShellAction() {

            @Override
            public String getID() {
                return "set-current-language";
            }

            @Override
            public boolean isRunnable() {
                // The action may run only while the shell is in the MODELING state.
                return shell.getState() == Shell.ShellState.MODELING;
            }

            @Override
            public void run() {
                // The language count is checked again at run time, so with a single language
                // nothing is shown.
                if(store.getCurrentLanguages().size() > 1) {
                    SwitchLanguagePopup popup = new SwitchLanguagePopup(Application.getMainFrame(), store);
                    // Requires setPopupUtil to have been called first, because the popup's parent
                    // component and position come from it.
                    popup.show(popupUtil.getComponent(),
                            popupUtil.getLocation().x, popupUtil.getLocation().y);
                }
            }

            @Override
            public void setEnabled(boolean state) {
            }

            @Override
            public void setSelected(boolean state) {
            }

            @Override
            public KeyStroke getKeyStroke() {
                return KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK);
            }
        };
        // Registered with no service properties; the returned registration is kept so dispose can
        // unregister it.
        serviceReg = ExtensionFramework.registerService(ShellAction.class.getName(), switchAction, null);
    }

    public void dispose() {
        // The null check covers a registration call that returned nothing.
        if(serviceReg != null) {
            serviceReg.unregister();
        }
        store.removeLanguageListener(langListener);
        store.removeRepositoryStateListener(repoListener);
    }

    @Override
    public void setPopupUtil(Shell.PopupUtil popupUtil) {
        this.popupUtil = popupUtil;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    @Override
    public void clicked() {
        // A click goes through the same MODELING check as the keyboard shortcut.
        if(switchAction.isRunnable()) {
            switchAction.run();
        }
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public boolean isClickable() {
        return clickable;
    }

    @Override
    public boolean isVisible() {
        // The icon stays visible even when it is not clickable.
        return true;
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    private void updateIcon() {
        Icon oldIcon = icon;
        // A fresh icon is built on every call and "icon" is fired with the old and new objects.
        icon = new HiDpiIcon(store.getCurrentLanguage().getLocale().getIconURL());
        pcs.firePropertyChange("icon", oldIcon, icon);
    }

    private void updateClickable() {
        boolean old = clickable;
        // An event is fired only when the flag flips. For example, going from 2 to 1 languages
        // fires true→false, while going from 3 to 2 fires nothing.
        clickable = store.getCurrentLanguages().size() > 1;
        if(old != clickable) {
            pcs.firePropertyChange("clickable", old, clickable);
        }
    }
}
