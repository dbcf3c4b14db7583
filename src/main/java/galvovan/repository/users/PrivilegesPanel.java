/*
 * Shows one tri-state check box per repository privilege in a titled vertical column and tracks
 * whether the user has changed any of them. The constructor builds each box through the private
 * addPrivilege, which asks the subclass hooks for the box's starting state and whether it may be
 * edited. getPrivileges reads the current selection, reset overwrites it, and saveChanges pushes
 * each enabled box back through the abstract add and remove hooks. The edited flag is the shared
 * state; it is fired as the bound "edited" property so a container can react to changes.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox;

public abstract class PrivilegesPanel extends JPanel {
    
    /**
     * Every key read from this bundle must exist, or getString throws MissingResourceException
     * during construction.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    
    /**
     * EnumMap iterates in the enum's declaration order, not insertion order, so getPrivileges
     * returns privileges in that order.
     */
    private final Map<MTUserHeader.RepositoryPrivilege, UIMultiValueCheckBox> map
            = new EnumMap<>(MTUserHeader.RepositoryPrivilege.class);
    
    /**
     * Set true by any check box item change and cleared by reset and saveChanges.
     */
    private boolean edited;

    public PrivilegesPanel() {
        
        setLayout(new VerticalLayout());
        TitledBorder b = BorderFactory.createTitledBorder(langBundle.getString("PrivilegesPanel.title"));
        b.setTitleFont(b.getTitleFont().deriveFont(14f));
        setBorder(b);
        
        // The hooks run here, during superclass construction, so a subclass's own instance fields
        // are not yet assigned and the hooks must not depend on them; call order here is also the
        // top-to-bottom display order.
        addPrivilege(MTUserHeader.RepositoryPrivilege.MANAGE_USERS,   "privilege_manage_users");
        addPrivilege(MTUserHeader.RepositoryPrivilege.MANAGE_WORKFLOW, "privilege_manage_workflow");
        addPrivilege(MTUserHeader.RepositoryPrivilege.LANGUAGE_EDIT,  "privilege_edit_language");
        addPrivilege(MTUserHeader.RepositoryPrivilege.MANAGE_LISTS,   "privilege_manage_lists");
        addPrivilege(MTUserHeader.RepositoryPrivilege.MANAGE_LAYERS,  "privilege_manage_layers");
        addPrivilege(MTUserHeader.RepositoryPrivilege.SNAPSHOT_CREATE, "privilege_create_snapshot");
        addPrivilege(MTUserHeader.RepositoryPrivilege.SNAPSHOT_LOCK,   "privilege_lock_snapshot");
        addPrivilege(MTUserHeader.RepositoryPrivilege.THROW_OUT,       "privilege_throw_out");
        addPrivilege(MTUserHeader.RepositoryPrivilege.EXPORT_DATA,     "privilege_export");
        addPrivilege(MTUserHeader.RepositoryPrivilege.PUBLISH,         "privilege_publish");
        addPrivilege(MTUserHeader.RepositoryPrivilege.MANAGE_FIELDS,   "privilege_fields");
        addPrivilege(MTUserHeader.RepositoryPrivilege.LOCK_PREFIX,     "privilege_prefix");
        addPrivilege(MTUserHeader.RepositoryPrivilege.EDIT_APPROVED,   "privilege_edit_approved");
    }
    
    public boolean isEdited() {
        return edited;
    }
    
    /**
     * Component.firePropertyChange skips equal boolean values, so repeated setEdited(true) calls
     * notify listeners only once.
     */
    public void setEdited(boolean edited) {
        boolean old = this.edited;
        this.edited = edited;
        firePropertyChange("edited", old, edited);
    }
    
    abstract boolean isPrivilegeEditable(MTUserHeader.RepositoryPrivilege priv);
    abstract UIMultiValueCheckBox.State getInitialState(MTUserHeader.RepositoryPrivilege priv);
    abstract void addPrivilege(MTUserHeader.RepositoryPrivilege priv);
    abstract void removePrivilege(MTUserHeader.RepositoryPrivilege priv);

    /**
     * Only SELECTED counts; UNSELECTED and INDEFINITE boxes are both left out.
     */
    public List<MTUserHeader.RepositoryPrivilege> getPrivileges() {
        
        List<MTUserHeader.RepositoryPrivilege> list = new ArrayList<>();
        
        for (Map.Entry<MTUserHeader.RepositoryPrivilege, UIMultiValueCheckBox> entry : map.entrySet()) {
            
            if (entry.getValue().getState() == UIMultiValueCheckBox.State.SELECTED) {
                list.add(entry.getKey());
            }
        }
        
        return list;
    }
    
    /**
     * Every box ends as SELECTED or UNSELECTED, never INDEFINITE; the flag is cleared last so the
     * panel ends unedited whatever item events the state changes raise.
     */
    public void reset(List<MTUserHeader.RepositoryPrivilege> privileges) {
        
        for (Map.Entry<MTUserHeader.RepositoryPrivilege, UIMultiValueCheckBox> entry : map.entrySet()) {
            entry.getValue().setState(privileges.contains(entry.getKey())
                    ? UIMultiValueCheckBox.State.SELECTED
                    : UIMultiValueCheckBox.State.UNSELECTED);
        }
        
        setEdited(false);
    }

    /**
     * Disabled boxes are skipped, and an INDEFINITE box calls neither hook, so a privilege held by
     * some roles but not others stays as it was; for example, a box left INDEFINITE keeps every
     * role's current value.
     */
    public void saveChanges() {
        
        for (Map.Entry<MTUserHeader.RepositoryPrivilege, UIMultiValueCheckBox> entry : map.entrySet()) {
            
            MTUserHeader.RepositoryPrivilege priv = entry.getKey();
            UIMultiValueCheckBox cb = entry.getValue();
            
            if (cb.isEnabled()) {

                if (cb.getState() == UIMultiValueCheckBox.State.UNSELECTED) {
                    removePrivilege(priv);
                } else if (cb.getState() == UIMultiValueCheckBox.State.SELECTED) {
                    addPrivilege(priv);
                }
            }
        }

        setEdited(false);
    }
    
    private void addPrivilege(MTUserHeader.RepositoryPrivilege priv, String langKey) {
        
        UIMultiValueCheckBox cb = new UIMultiValueCheckBox(langBundle.getString(langKey), getInitialState(priv));
        cb.setFont(cb.getFont().deriveFont(14f));
        // The enabled state also decides whether saveChanges applies this box.
        cb.setEnabled(isPrivilegeEditable(priv));
        
        // The listener does not look at the new state, so toggling a box and toggling it back
        // still leaves the panel edited.
        cb.addItemListener((evt) -> {
            setEdited(true);
        });
        
        add(cb);
        
        map.put(priv, cb);
    }
}
