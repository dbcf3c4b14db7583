/*
 * Edits server user accounts in a panel whose mode follows the list given: empty means creating
 * users one after another, one user means editing all fields, and several users means a bulk edit
 * where only the two check boxes apply. Only an administrator gets enabled controls and visible
 * save buttons. The check boxes have a third, indefinite state that marks mixed values among the
 * users and leaves each user's own value untouched on save. Both buttons run save, which copies
 * the form into user objects and hands them to the model to create or store.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.event.DocumentEvent;

import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;
import se.pelrabex.mt.ui.text.UIValidatingTextField;

public class UsersPanel extends JPanel {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final ServerUsersModel model;
    /**
     * Users being edited, held by reference, so save changes these objects in place; the list
     * itself is never changed here, so the panel stays in create mode after each Save and new.
     */
    private final List<MTUser> users;

    private JButton buttonSave;

    private JButton buttonSaveAndNew;

    private UIMultiValueCheckBox checkBoxAdmin;

    private UIMultiValueCheckBox checkBoxEnabled;

    private JLabel labelFullName;

    private JLabel labelPassword;

    private JLabel labelUserName;

    private JPasswordField passwordField;

    private JTextField textFieldFullName;

    private JTextField textFieldUserName;

    public UsersPanel(ServerUsersModel model) {

        // Create mode with an empty mutable list.
        this(model, new ArrayList<MTUser>());
    }

    public UsersPanel(ServerUsersModel model, List<MTUser> users) {

        this.model = model;
        this.users = users;

        initComponents();

        labelUserName.setText(langBundle.getString("UserPanel.userName"));
        labelFullName.setText(langBundle.getString("UserPanel.fullName"));
        labelPassword.setText(langBundle.getString("UserPanel.password"));
        checkBoxEnabled.setText(langBundle.getString("UserPanel.enabled"));
        checkBoxAdmin.setText(langBundle.getString("UserPanel.admin"));
        // The button reads as saving all only when more than one user is edited.
        buttonSave.setText(langBundle.getString(users.size() > 1 ? "UserPanel.saveAll" : "UserPanel.save"));
        buttonSaveAndNew.setText(langBundle.getString("UserPanel.saveAndNew"));

        // Non-administrators see the values read-only and get no save buttons.
        boolean editable = model.getCurrentUser().isAdmin();

        // A user name can only be typed for a new user; full name and password are locked when
        // several users share the form, since there is no single value to show or set.
        textFieldUserName.setEnabled(editable && isNewUser());
        textFieldFullName.setEnabled(editable && users.size() <= 1);
        passwordField.setEnabled(editable && users.size() <= 1);
        checkBoxEnabled.setEnabled(editable);
        checkBoxAdmin.setEnabled(editable);
        buttonSave.setVisible(editable && !isNewUser());
        buttonSaveAndNew.setVisible(editable && isNewUser());

        // New users start enabled; existing users show their name and full name or the
        // placeholder, and the check boxes summarize all listed users.
        if (isNewUser()) {
            checkBoxEnabled.setState(UIMultiValueCheckBox.State.SELECTED);
        } else {
            textFieldUserName.setText(users.size() == 1 ? users.get(0).getUserName() : langBundle.getString("MultipleValues"));
            textFieldFullName.setText(users.size() == 1 ? users.get(0).getFullName() : langBundle.getString("MultipleValues"));
            checkBoxEnabled.setState(getState(MTUser::isEnabled));
            checkBoxAdmin.setState(getState(MTUser::isAdmin));
        }

        // Only Save and new follows validation; Save for existing users starts enabled because the
        // user name is not edited then.
        textFieldUserName.getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                buttonSaveAndNew.setEnabled(((UIValidatingTextField) textFieldUserName).isInputValid());
            }
        });
    }

    private boolean isNewUser() {
        return users.isEmpty();
    }

    /**
     * Folds one flag over all users: all true gives SELECTED, all false UNSELECTED, a mix
     * INDEFINITE. For enabled flags true, false, true the result is INDEFINITE. An empty list
     * would give SELECTED because allMatch holds on no elements, but this is only called with
     * existing users.
     */
    private UIMultiValueCheckBox.State getState(Predicate<MTUser> property) {

        if (users.stream().allMatch(property)) {
            return UIMultiValueCheckBox.State.SELECTED;
        } else if (users.stream().noneMatch(property)) {
            return UIMultiValueCheckBox.State.UNSELECTED;
        }
        return UIMultiValueCheckBox.State.INDEFINITE;
    }

    private void save() {

        // In create mode a single fresh user object is filled in; otherwise every listed user is
        // updated.
        List<MTUser> toSave = isNewUser() ? List.of(new MTUser()) : users;

        for (MTUser user : toSave) {

            // User names are written only for new users and trimmed, matching the validation that
            // ignores surrounding spaces.
            if (isNewUser()) {
                user.setUserName(textFieldUserName.getText().trim());
            }
            // Full name and password apply only when one user is saved; an empty password field
            // keeps the current password, so a password changes only when one is typed.
            if (toSave.size() == 1) {
                user.setFullName(textFieldFullName.getText());
                if (passwordField.getPassword().length > 0) {
                    user.setPassword(new String(passwordField.getPassword()));
                }
            }
            // An indefinite check box leaves each user's own flag as it was, so a bulk save with
            // mixed values does not overwrite them.
            if (checkBoxEnabled.getState() != UIMultiValueCheckBox.State.INDEFINITE) {
                user.setEnabled(checkBoxEnabled.getState() == UIMultiValueCheckBox.State.SELECTED);
            }
            if (checkBoxAdmin.getState() != UIMultiValueCheckBox.State.INDEFINITE) {
                user.setAdmin(checkBoxAdmin.getState() == UIMultiValueCheckBox.State.SELECTED);
            }
        }

        // New users go to createUser; existing ones are stored together through saveUsers with the
        // whole list.
        if (isNewUser()) {
            model.createUser(toSave.get(0));
        } else {
            model.saveUsers(users);
        }
    }

    /**
     * Valid once the trimmed text is non-empty, so a name of only spaces keeps Save and new
     * disabled.
     */
    private JTextField createUserNameField() {

        return new UIValidatingTextField() {

            @Override
            protected boolean validateInput() {
                return !getText().trim().isEmpty();
            }
        };
    }

    /**
     * Both check boxes start unselected and only Save and new starts disabled. The layout stacks
     * each label above its field, then the two check boxes and a row with the buttons.
     */
    private void initComponents() {

        labelUserName = new JLabel();
        textFieldUserName = createUserNameField();
        labelFullName = new JLabel();
        textFieldFullName = new JTextField();
        labelPassword = new JLabel();
        passwordField = new JPasswordField();
        checkBoxEnabled = new UIMultiValueCheckBox("Enabled", UIMultiValueCheckBox.State.UNSELECTED);
        checkBoxAdmin = new UIMultiValueCheckBox("Administrator", UIMultiValueCheckBox.State.UNSELECTED);
        buttonSave = new JButton();
        buttonSaveAndNew = new JButton();

        labelUserName.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
        labelUserName.setText("User name");
        textFieldUserName.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        labelFullName.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
        labelFullName.setText("Full name");
        textFieldFullName.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        labelPassword.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
        labelPassword.setText("Password");
        checkBoxEnabled.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        checkBoxAdmin.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N

        buttonSave.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        buttonSave.setText("Save");
        buttonSave.addActionListener(this::buttonSaveActionPerformed);

        buttonSaveAndNew.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        buttonSaveAndNew.setText("Save and new");
        buttonSaveAndNew.setEnabled(false);
        buttonSaveAndNew.addActionListener(this::buttonSaveAndNewActionPerformed);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addComponent(labelUserName)
                .addComponent(textFieldUserName, GroupLayout.DEFAULT_SIZE, 374, Short.MAX_VALUE)
                .addComponent(labelFullName)
                .addComponent(textFieldFullName, GroupLayout.DEFAULT_SIZE, 374, Short.MAX_VALUE)
                .addComponent(labelPassword)
                .addComponent(passwordField, GroupLayout.DEFAULT_SIZE, 374, Short.MAX_VALUE)
                .addComponent(checkBoxEnabled)
                .addComponent(checkBoxAdmin)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(buttonSave)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(buttonSaveAndNew))
        );
        layout.setVerticalGroup(
            layout.createSequentialGroup()
                .addComponent(labelUserName)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(textFieldUserName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(labelFullName)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(textFieldFullName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(labelPassword)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(checkBoxEnabled)
                .addComponent(checkBoxAdmin)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(buttonSave)
                    .addComponent(buttonSaveAndNew))
        );
    }

    private void buttonSaveAndNewActionPerformed(ActionEvent evt) {

        save();

        // Resets the form to create-mode defaults; clearing the user name fires the document
        // listener, which disables Save and new until a new name is typed.
        textFieldUserName.setText("");
        textFieldFullName.setText("");
        passwordField.setText("");
        checkBoxEnabled.setState(UIMultiValueCheckBox.State.SELECTED);
        checkBoxAdmin.setState(UIMultiValueCheckBox.State.UNSELECTED);
        textFieldUserName.requestFocusInWindow();
    }

    private void buttonSaveActionPerformed(ActionEvent evt) {

        // Saves without resetting the form, so the edited values stay shown.
        save();
    }
}
