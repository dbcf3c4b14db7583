/*
 * Shows one radio button per permission value for a user and repository, with the user's current
 * default preselected. On Save it stores the chosen value on the user, saves the user through its
 * store and closes the dialog.
 */
package galvovan.gui;

import galvovan.language.Babel;

import java.awt.Frame;
import java.util.EnumMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Edits the permission that other users get on content that a user creates
 * in a repository.
 */
public class PermissionSettingsDialog extends UIDialog {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    public PermissionSettingsDialog(Frame parent, MTUser user, String repositoryID) {
        super(parent, true);
        setTitle(langBundle.getString("PermissionSettingsDialog.title"));
        setLayout(new MigLayout("wrap 1"));
        add(new JLabel(String.format(langBundle.getString("PermissionSettingsDialog.message"), user.getUserName())));
        ButtonGroup group = new ButtonGroup();
        // The EnumMap ties each button to its permission for the Save handler.
        Map<MTUser.Permission, JRadioButton> buttons = new EnumMap<>(MTUser.Permission.class);
        for (MTUser.Permission permission : MTUser.Permission.values()) {
            JRadioButton button = new JRadioButton(langBundle.getString("PermissionSettingsDialog." + permission.name()),
                    permission == user.getDefaultPermissions(repositoryID));
            group.add(button);
            buttons.put(permission, button);
            add(button);
        }
        JButton save = new JButton(langBundle.getString("UserPanel.save"));
        save.addActionListener(e -> {
            // The ButtonGroup allows at most one selection; if none is selected the default is
            // left unchanged, but the user is still saved.
            for (Map.Entry<MTUser.Permission, JRadioButton> entry : buttons.entrySet()) {
                if (entry.getValue().isSelected()) {
                    user.setDefaultPermissions(repositoryID, entry.getKey());
                }
            }
            user.getStore().saveUser(user);
            dispose();
        });
        add(save, "align right");
        // Enter triggers Save, as it is the root pane's default button.
        getRootPane().setDefaultButton(save);
        pack();
    }
}
