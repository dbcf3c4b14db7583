/*
 * Edits repository user groups in a panel whose mode follows the list passed in: an empty list
 * means creating groups one after another, one group means renaming it, and several groups show a
 * shared placeholder title with the field locked. Controls are enabled or shown only when the
 * current user holds the manage-users privilege on the repository. Each edit of the title field
 * re-runs its non-empty check and enables the save buttons. The buttons then hand the work to the
 * editor's model, either creating a group or renaming the first listed group and saving the list.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.Font;
import java.awt.event.ActionEvent;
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
import javax.swing.event.DocumentEvent;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;
import se.pelrabex.mt.ui.text.UIValidatingTextField;

public class GroupsPanel extends JPanel {

    /**
     * Localized texts; the constructor replaces the default English texts set in initComponents
     * with strings looked up here.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final ServerUsersEditor editor;
    private final MTRepository repository;
    /**
     * Groups being edited, empty in create mode; held by reference, so Save changes the caller's
     * group objects before passing the list on.
     */
    private final List<MTGroup> groups;

    private JButton buttonRemove;

    private JButton buttonSave;

    private JButton buttonSaveAndNew;

    private JLabel labelTitle;

    private JTextField textFieldTitle;

    public GroupsPanel(ServerUsersEditor editor, MTRepository repository) {

        // Create mode: an empty mutable list and no remove action, since Remove is hidden whenever
        // the list is empty.
        this(editor, repository, new ArrayList<MTGroup>(), null);
    }

    public GroupsPanel(ServerUsersEditor editor,
            MTRepository repository,
            List<MTGroup> groups,
            Action removeAction) {

        this.editor = editor;
        this.repository = repository;
        this.groups = groups;

        // The components must exist before the localized texts, visibility and enabled states
        // below are applied to them.
        initComponents();

        labelTitle.setText(langBundle.getString("GroupPanel.title"));
        buttonSave.setText(langBundle.getString("UserPanel.save"));
        buttonSaveAndNew.setText(langBundle.getString("UserPanel.saveAndNew"));

        // Without an action the Remove button keeps its default text and has no listener; with
        // one, the action supplies the handler and its small icon is set on the button.
        if (removeAction != null) {
            buttonRemove.setAction(removeAction);
            buttonRemove.setIcon((Icon)removeAction.getValue(Action.SMALL_ICON));
        }

        // Only users allowed to manage users on this repository get an enabled field and visible
        // buttons.
        boolean editable = editor.getModel()
                .getCurrentUser()
                .hasPrivileges(repository, MTUserHeader.RepositoryPrivilege.MANAGE_USERS);

        // With 0 groups the field is editable and only Save and new shows; with 1 group the field
        // is editable with Save and Remove; with 2 or more the field is locked and Save and Remove
        // show.
        textFieldTitle.setEnabled(editable && groups.size() <= 1);
        buttonSave.setVisible(editable && !groups.isEmpty());
        buttonSaveAndNew.setVisible(editable && groups.isEmpty());
        buttonRemove.setVisible(editable && !groups.isEmpty());

        // The text is filled in before the document listener below is attached, so this does not
        // enable the save buttons; they stay disabled until the user edits.
        if (groups.size() == 1) {
            textFieldTitle.setText(groups.get(0).getTitle());
        } else if (groups.size() > 1) {
            textFieldTitle.setText(langBundle.getString("MultipleValues"));
        }

        // Each document change runs the field's validation; the cast holds because
        // createTitleField builds this field.
        textFieldTitle.getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                boolean valid = ((UIValidatingTextField)textFieldTitle).isInputValid();
                buttonSave.setEnabled(valid);
                buttonSaveAndNew.setEnabled(valid);
            }
        });
    }

    /**
     * Valid once the text has at least one character; unlike the user name check in the users
     * panel, a title of only spaces passes.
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
     * Both save buttons start disabled until a valid edit. The layout stacks the label, the title
     * field (preferred width 374, stretching with the panel) and a baseline-aligned row of the
     * three buttons.
     */
    private void initComponents() {

        labelTitle = new JLabel();
        textFieldTitle = createTitleField();
        buttonSave = new JButton();
        buttonSaveAndNew = new JButton();
        buttonRemove = new JButton();

        labelTitle.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
        labelTitle.setText("Group name");
        textFieldTitle.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N

        buttonSave.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        buttonSave.setText("Save");
        buttonSave.setEnabled(false);
        buttonSave.addActionListener(this::buttonSaveActionPerformed);

        buttonSaveAndNew.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        buttonSaveAndNew.setText("Save and new");
        buttonSaveAndNew.setEnabled(false);
        buttonSaveAndNew.addActionListener(this::buttonSaveAndNewActionPerformed);

        buttonRemove.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        buttonRemove.setText("Remove");

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addComponent(labelTitle)
                .addComponent(textFieldTitle, GroupLayout.DEFAULT_SIZE, 374, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(buttonSave)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(buttonSaveAndNew)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(buttonRemove))
        );
        layout.setVerticalGroup(
            layout.createSequentialGroup()
                .addComponent(labelTitle)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(textFieldTitle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(buttonSave)
                    .addComponent(buttonSaveAndNew)
                    .addComponent(buttonRemove))
        );
    }

    private void buttonSaveAndNewActionPerformed(ActionEvent evt) {

        // Clearing the field afterwards fires the document listener, which finds the empty text
        // invalid and disables both buttons until the next name is typed.
        editor.getModel().createGroup(repository, textFieldTitle.getText());
        textFieldTitle.setText("");
        textFieldTitle.requestFocusInWindow();
    }

    private void buttonSaveActionPerformed(ActionEvent evt) {

        // Only the first group is renamed; with several groups the locked field takes no user
        // edits, so Save stays disabled there. Save is disabled again after saving until the next
        // edit.
        groups.get(0).setTitle(textFieldTitle.getText());
        editor.getModel().saveGroups(groups);
        buttonSave.setEnabled(false);
    }
}
