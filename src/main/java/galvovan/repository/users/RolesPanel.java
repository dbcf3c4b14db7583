/*
 * Edits a new role, a single existing role or a batch of roles in one form with a title field, a
 * privileges panel and save, save-and-new and remove buttons. The mode comes only from the size of
 * the roles list: empty means new, one means single, more means multiple. The constructor decides
 * what is editable and visible from whether the model's current user holds MANAGE_USERS on the
 * repository, then builds a PrivilegesPanel subclass whose hooks read and write that same roles
 * list. Validation listeners keep the save buttons enabled only while the title is non-empty.
 * Saving either asks the model to create a role or writes the title and privilege changes into the
 * role objects before handing the list to the model.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;
import se.pelrabex.mt.ui.text.UIValidatingTextField;

public class RolesPanel extends JPanel {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final ServerUsersEditor editor;
    private final MTRepository repository;
    /**
     * Its size defines the mode for every isNewRole, isSingleRole and isMultipleRoles check and
     * for the privileges panel's hooks.
     */
    private final List<MTRole> roles;
    private final PrivilegesPanel privPanel;

    private JButton buttonRemove;

    private JButton buttonSave;

    private JButton buttonSaveAndNew;

    private JPanel jPanel1;

    private JPanel jPanel3;

    private JPanel jPanel4;

    private JLabel labelTitle;

    private JPanel panelPrivileges;

    private JTextField textFieldTitle;

    /**
     * Starts in new-role mode with no remove action, so the remove button stays hidden.
     */
    public RolesPanel(ServerUsersEditor editor, MTRepository repository) {
        
        this(editor, repository, new ArrayList<MTRole>(), null);
    }

    public RolesPanel(ServerUsersEditor editor, 
            MTRepository repository, 
            List<MTRole> roles, 
            Action removeAction) {
        
        this.editor = editor;
        this.repository = repository;
        this.roles = roles;
        
        // Must run first because every following line uses components it creates.
        initComponents();
        
        labelTitle.setText(langBundle.getString("RolePanel.title"));
        buttonSave.setText(langBundle.getString(isMultipleRoles() ? "UserPanel.saveAll" : "UserPanel.save"));
        buttonSave.setIcon(new HiDpiIcon(URLS.createURL(
                "icon:t24/" + (isMultipleRoles() ? "floppy_disks.png" : "floppy_disk.png"))));
        
        buttonSaveAndNew.setText(langBundle.getString("UserPanel.saveAndNew"));
        buttonSaveAndNew.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/floppy_disk_add.png")));
        
        // Without an action the remove button keeps the disabled state initComponents gave it.
        if (removeAction != null) {
            buttonRemove.setAction(removeAction);
            buttonRemove.setIcon((Icon)removeAction.getValue(Action.SMALL_ICON));
        }
                
        boolean editable = getModel()
                .getCurrentUser()
                .hasPrivileges(repository, MTUserHeader.RepositoryPrivilege.MANAGE_USERS);

        // In multiple mode the title is locked because it shows a placeholder rather than any
        // role's real title; save is offered for existing roles, save-and-new only for a new one.
        textFieldTitle.setEnabled(editable && !isMultipleRoles());
        buttonSave.setVisible(editable && !isNewRole());
        buttonSaveAndNew.setVisible(editable && isNewRole());
        buttonRemove.setVisible(editable && !isNewRole());
        
        // Built after roles is assigned because the panel's constructor calls getInitialState,
        // which reads roles.
        privPanel = createPrivilegesPanel(editable);
        panelPrivileges.add(privPanel);
        
        if (!isNewRole()) {
            
            if (isSingleRole()) {
                textFieldTitle.setText(getRole().getTitle());
            } else if (isMultipleRoles()) {
                // The placeholder is non-empty, so it passes validation, but save never writes it
                // back because the title is only stored in single mode.
                textFieldTitle.setText(langBundle.getString("MultipleValues"));
            }
        }
        
        setupValidation();
        
        // checkInput has just enabled both buttons if the title is valid; this turns save off
        // again for existing roles so it stays disabled until a title edit or privilege change
        // calls checkInput. For example, opening role "Admin" leaves save disabled until something
        // changes.
        buttonSave.setEnabled(isNewRole());
        
        // Deferred to the event queue so focus is requested after the constructor returns and the
        // panel can be placed in a window.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                
                if (textFieldTitle.isEnabled()) {
                    textFieldTitle.requestFocusInWindow();
                }
            }
        });
    }
    
    private ServerUsersModel getModel() {
        return editor.getModel();
    }
    
    private boolean isNewRole() {
        return roles.isEmpty();
    }
    
    private boolean isMultipleRoles() {
        return roles.size() > 1;
    }
    
    private boolean isSingleRole() {
        return roles.size() == 1;
    }
    
    /**
     * Only valid in single mode; both zero and several roles throw.
     */
    private MTRole getRole() {
        
        if (roles.isEmpty() ||  roles.size() > 1) {
            throw new IllegalArgumentException("No role or more than one role.");
        }
        
        return roles.iterator().next();
    }
    
    /**
     * In new mode the privileges go straight to createRole from the selection; otherwise the title
     * and privilege changes must be written into the role objects before saveRoles receives the
     * list.
     */
    private void save() {
        
        if (isNewRole()) {
            
            getModel().createRole(repository, textFieldTitle.getText(), privPanel.getPrivileges());
        
        } else {
            
            if (isSingleRole()) {
                getRole().setTitle(textFieldTitle.getText());
            }

            privPanel.saveChanges();

            getModel().saveRoles(roles);
        }
    }

    /**
     * Clearing the title fires the document listener, which disables both save buttons until a new
     * name is typed; reset with an empty list unselects every privilege.
     */
    private void resetForNewRole() {
        
        textFieldTitle.setText("");
        textFieldTitle.requestFocusInWindow();
        
        privPanel.reset(new ArrayList<MTUserHeader.RepositoryPrivilege>());
    }

    /**
     * The same editable flag applies to every privilege.
     */
    private PrivilegesPanel createPrivilegesPanel(final boolean editable) {
        return new PrivilegesPanel() {

            @Override
            boolean isPrivilegeEditable(MTUserHeader.RepositoryPrivilege priv) {
                return editable;
            }

            @Override
            UIMultiValueCheckBox.State getInitialState(MTUserHeader.RepositoryPrivilege priv) {
                
                // In multiple mode a privilege held by all roles is SELECTED, by none UNSELECTED,
                // and by only some INDEFINITE; for example, three roles of which two hold
                // EXPORT_DATA give INDEFINITE.
                if (isNewRole()) {
                    return UIMultiValueCheckBox.State.UNSELECTED;
                } else if (isSingleRole()) {
                    return getRole().hasPrivileges(priv) 
                            ? UIMultiValueCheckBox.State.SELECTED 
                            : UIMultiValueCheckBox.State.UNSELECTED;
                } else {
                    
                    boolean allSelected = true;
                    boolean allUnselected = true;

                    for (MTRole role : roles) {
                        if (role.hasPrivileges(priv)) {
                            allUnselected = false;
                        } else {
                            allSelected = false;
                        }
                    }

                    if (allSelected) {
                        return UIMultiValueCheckBox.State.SELECTED;
                    } else if (allUnselected) {
                        return UIMultiValueCheckBox.State.UNSELECTED;
                    }
                    
                    return UIMultiValueCheckBox.State.INDEFINITE;
                }
            }

            // In new mode the list is empty, so these loops do nothing; a new role's privileges
            // travel through getPrivileges instead.
            @Override
            void addPrivilege(MTUserHeader.RepositoryPrivilege priv) {
                
                for (MTRole role : roles) {
                    role.addPrivilege(priv);
                }
            }

            @Override
            void removePrivilege(MTUserHeader.RepositoryPrivilege priv) {
                
                for (MTRole role : roles) {
                    role.removePrivilege(priv);
                }
            }
        };
    }
    
    /**
     * The buttons are rechecked on three triggers: the field's "valid" property, any document edit
     * and the privileges panel becoming edited.
     */
    private void setupValidation() {
        
        PropertyChangeListener pcl = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                checkInput();
            }
        };
        
        // Sets the buttons once from the initial title before any listener fires.
        checkInput();
        
        ((UIValidatingTextField)textFieldTitle).addPropertyChangeListener("valid", pcl);
        
        UIDocumentAdapter dl = new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                checkInput();
            }
        };
        
        textFieldTitle.getDocument().addDocumentListener(dl);
        
        // Only a change to true triggers a check, so reset and saveChanges clearing the flag do
        // not enable the buttons.
        privPanel.addPropertyChangeListener("edited", (PropertyChangeEvent evt) -> {
            if ((Boolean)evt.getNewValue()) {
                checkInput();
            }
        });
    }

    /**
     * Valid exactly when the text is non-empty, so a title of only spaces still passes.
     */
    private JTextField createTitleField() {

        return new UIValidatingTextField() {

            @Override
            protected boolean validateInput() {
                return !getText().isEmpty();
            }
        };
    }
            
    /**
     * Both buttons follow validity alike; which one the user sees was decided by visibility in the
     * constructor.
     */
    private void checkInput() {
        
        // The cast holds because initComponents always creates the field through createTitleField.
        boolean valid = ((UIValidatingTextField)textFieldTitle).isInputValid();
        
        buttonSave.setEnabled(valid);
        buttonSaveAndNew.setEnabled(valid);
    }
            
    /**
     * The hard-coded texts set here are replaced by bundle strings in the constructor, and every
     * button starts disabled until checkInput or an action enables it.
     */
    @SuppressWarnings("unchecked")

    private void initComponents() {

        jPanel1 = new JPanel();
        textFieldTitle = createTitleField();
        labelTitle = new JLabel();
        jPanel4 = new JPanel();
        jPanel3 = new JPanel();
        buttonSaveAndNew = new JButton();
        buttonSave = new JButton();
        buttonRemove = new JButton();
        panelPrivileges = new JPanel();

        textFieldTitle.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N

        labelTitle.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
        labelTitle.setText("Role name");

        buttonSaveAndNew.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        buttonSaveAndNew.setText("Save and new");
        buttonSaveAndNew.setEnabled(false);
        buttonSaveAndNew.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonSaveAndNewActionPerformed(evt);
            }
        });

        buttonSave.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        buttonSave.setText("Save");
        buttonSave.setEnabled(false);
        buttonSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonSaveActionPerformed(evt);
            }
        });

        // jPanel3 places the two save buttons side by side, and jPanel4 then adds the remove
        // button beside that group.
        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                    .addComponent(buttonSave)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(buttonSaveAndNew))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel3Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(buttonSave)
                    .addComponent(buttonSaveAndNew))
        );

        jPanel4.add(jPanel3);

        buttonRemove.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        buttonRemove.setText("Remove");
        buttonRemove.setEnabled(false);
        jPanel4.add(buttonRemove);

        panelPrivileges.setLayout(new BorderLayout());

        // Stacks label, title field, privileges and buttons top to bottom; the 374 and 111 values
        // are preferred sizes, and Short.MAX_VALUE lets those rows grow with the panel.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.TRAILING)
                        .addComponent(panelPrivileges, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 374, Short.MAX_VALUE)
                        .addComponent(labelTitle, Alignment.LEADING)
                        .addComponent(textFieldTitle, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 374, Short.MAX_VALUE)
                        .addComponent(jPanel4, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 374, Short.MAX_VALUE))
                    .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(labelTitle)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(textFieldTitle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(panelPrivileges, GroupLayout.DEFAULT_SIZE, 111, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
        );

        add(jPanel1);
    }

    /**
     * Acts only in new mode; after creating the role it clears the form so the next role can be
     * entered.
     */
    private void buttonSaveAndNewActionPerformed(ActionEvent evt) {
        
        if (isNewRole()) {
            save();
            resetForNewRole();
        }
    }

    /**
     * Save is disabled after saving so it re-enables only once another edit calls checkInput.
     */
    private void buttonSaveActionPerformed(ActionEvent evt) {
        
        save();
        
        buttonSave.setEnabled(false);
    }
}
