/*
 * Presents a dialog for choosing, for each attached access point, how its synchronization port
 * works: an external signal can start or stop recording (input), or the port can signal an
 * external system when recording starts or stops (output). init runs at the end of
 * createDialogArea and reads each access point's six settings from AccessPointPropertyManager into
 * a named SystemConfig, whose list positions match the access point combo's items. Every combo
 * change rebuilds that access point's AccessPointConfiguration from the widgets, stores it back
 * into the list, and redraws the explanatory figure and text. Switching access points loads the
 * stored entry into the widgets. Pressing OK writes every stored entry back through
 * AccessPointPropertyManager, keyed by module id.
 */
package com.zalrito.motionstudio.dialogs;

import com.zalrito.APDMException;
import com.zalrito.Context;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.AP_;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.Context_;
import com.zalrito.motionstudio.models.AccessPointConfiguration;
import com.zalrito.motionstudio.models.SystemConfig;
import com.zalrito.motionstudio.properties.AccessPointPropertyManager;
import com.zalrito.motionstudio.util.DialogUtil;
import com.zalrito.motionstudio.util.FontUtil;
import com.zalrito.motionstudio.util.ImageUtil;
import com.zalrito.motionstudio.util.LoggingUtil;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Extends TitleAreaDialog so the title, image and information message set in create appear in the
 * banner above the area built by createDialogArea.
 */
public class ExternalSyncDialog extends TitleAreaDialog {

    /**
     * Shared opening of the input explanation. setSynchronizationImages appends one bullet to it
     * for the selected shape, polarity and trigger case, and uses empty text instead when the
     * input shape is at index 0. It is built once when the class loads, so the product name is
     * read from Activator at that moment.
     */
    private static String        inputPreamble                             = "\u2022 The black line represents the input into the access point's synchronization port."
                                                                                   + "\n\u2022 The blue region represents when recording is triggered in "
                                                                                   + Activator.getProductName() + ".";
    /**
     * Output counterpart of inputPreamble, prefixed to the output explanation for every output
     * shape except index 0.
     */
    private static String        outputPreamble                            = "\u2022 The blue region represents a recording that you intiate in "
                                                                                   + Activator.getProductName()
                                                                                   + ".\n\u2022 The black line is the output from the access point's synchronization port, "
                                                                                   + "which can be used to trigger recording on an external system.";

    Composite                    parent;

    Composite                    synchronizationPanel;

    /**
     * Holds all input widgets so init can disable them together through DialogUtil.toggleControl
     * when no access point is attached.
     */
    Group                        inputGroup;

    /**
     * Output counterpart of inputGroup, disabled together with it by init.
     */
    Group                        outputGroup;

    /**
     * init replaces its items through SystemConfig.setAccessPointComboFromSysConfig when access
     * points are found. dirtyAccessPointConfig and undo use its selection index directly as the
     * position in systemConfig's configuration list.
     */
    Combo                        apComboBox;

    /**
     * Each of the six sync combos is filled from an option array in AccessPointPropertyManager, so
     * a combo's selection index is also the index into that array.
     * getAccessPointConfigurationFromDialog and setAccessPointConfigurationToDialog convert
     * between strings and selections through that shared position.
     */
    Combo                        syncInputShapeComboBox;

    Combo                        syncInputActiveComboBox;

    Combo                        syncInputTriggerComboBox;

    Combo                        syncOutputShapeComboBox;

    Combo                        syncOutputActiveComboBox;

    Combo                        syncOutputTriggerComboBox;

    /**
     * Diagram for the current input settings, swapped by setSynchronizationImages. It shows the
     * disabled image until a configuration is loaded.
     */
    Label                        syncInputTriggerImage;

    Label                        syncOutputTriggerImage;

    /**
     * Read-only wrapping text under the input diagram. It holds the preamble plus the
     * case-specific bullet, or nothing when input is disabled.
     */
    Text                         syncInputInfo;

    Text                         syncOutputInfo;

    FontRegistry                 fontRegistry;

    /**
     * Per-access-point configurations filled by init. Positions in its configuration list, its
     * module id list and the combo items line up. Each combo change overwrites the entry at the
     * current combo index.
     */
    SystemConfig                 systemConfig;

    /**
     * Index of the access point shown in the dialog. It is updated only by the combo's selection
     * listener.
     */
    int                          iAP;

    public ExternalSyncDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * Runs on every access point combo selection. dirtyAccessPointConfig has already written each
     * earlier combo change into systemConfig, so switching away and back shows those edits rather
     * than the saved properties. Example: after editing access point 1, selecting 0 loads entry 0
     * into the six combos and redraws both figures.
     */
    private void apSelectionChanged() {
        iAP = apComboBox.getSelectionIndex();
        AccessPointConfiguration config = systemConfig.getAccessPointConfigurationList().get(iAP);
        setAccessPointConfigurationToDialog(config);
    }

    @Override
    public void create() {
        // super.create builds the shell and the title area, so the title, image and message can
        // only be set after it returns.
        super.create();
        setTitleImage(ImageUtil.EXTERNAL_SYNC_48);
        setTitle("External Synchronization");
        setMessage("Configure your system to start and/or stop recording from external events\n"
                       + "or to trigger external events when you start and/or stop recording.",
                   IMessageProvider.INFORMATION);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Two columns put Cancel and OK side by side, and END alignment pushes the bar to the
        // right edge.
        parent.setLayout(new GridLayout(2, false));
        GridData gridData = new GridData(GridData.END, SWT.FILL, true, false);
        parent.setLayoutData(gridData);

        // Both buttons are created as default buttons. Each call sets the shell's default button,
        // so OK, created last, ends up as the default while Cancel holds keyboard focus.
        Button exitButton = createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", true);
        exitButton.setFocus();
        Button okButton = createButton(parent, IDialogConstants.OK_ID, "OK", true);
        // This listener is added alongside the dialog's own OK handling, so pressing OK also
        // persists the stored configurations. Cancel has no such listener and leaves the
        // properties untouched.
        okButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                saveAccessPointConfiguration();
            }
        });
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        this.parent = parent;

        parent.setLayout(new GridLayout(1, false));

        // Fonts come from the shared registry, and every label and group title here looks up its
        // font by the key bold.
        fontRegistry = FontUtil.getRegistry();

        synchronizationPanel = new Composite(parent, SWT.NONE);

        synchronizationPanel.setLayout(new GridLayout(1, false));
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        synchronizationPanel.setLayoutData(gridData);

        // A row holding the access point label and combo, placed above the two groups.
        Composite selectComp = new Composite(synchronizationPanel, SWT.NONE);
        GridLayout gridLayout = new GridLayout(4, false);
        selectComp.setLayout(gridLayout);
        gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        gridData.minimumHeight = 40;
        selectComp.setLayoutData(gridData);

        Label apLabel = new Label(selectComp, SWT.LEFT);
        apLabel.setText("Select Access Point To Configure");
        apLabel.setFont(fontRegistry.get("bold"));

        // Read-only, so only an existing item can be picked. It starts with a single placeholder
        // item that init replaces when access points are found.
        apComboBox = new Combo(selectComp, SWT.DROP_DOWN | SWT.READ_ONLY);
        gridData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
        gridData.widthHint = 200;
        apComboBox.setLayoutData(gridData);
        apComboBox.setItems(new String[] { "No Access Points Found" });
        apComboBox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                apSelectionChanged();
            }
        });

        // Six columns fit the three label and combo pairs on one row; the image and the text below
        // each span all six.
        inputGroup = new Group(synchronizationPanel, SWT.NONE);
        inputGroup.setText("Input Trigger");
        inputGroup.setFont(fontRegistry.get("bold"));
        gridLayout = new GridLayout(6, false);
        inputGroup.setLayout(gridLayout);
        gridData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
        inputGroup.setLayoutData(gridData);

        Label syncInputShapeLabel = new Label(inputGroup, SWT.LEFT);
        syncInputShapeLabel.setText("Shape");
        syncInputShapeLabel.setFont(fontRegistry.get("bold"));

        syncInputShapeComboBox = new Combo(inputGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        syncInputShapeComboBox.setLayoutData(gridData);
        syncInputShapeComboBox.setItems(AccessPointPropertyManager.SYNC_SHAPE_OPTIONS);

        Label syncInputActiveLabel = new Label(inputGroup, SWT.LEFT);
        syncInputActiveLabel.setText("Level");
        syncInputActiveLabel.setFont(fontRegistry.get("bold"));

        syncInputActiveComboBox = new Combo(inputGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        syncInputActiveComboBox.setLayoutData(gridData);
        syncInputActiveComboBox.setItems(AccessPointPropertyManager.SYNC_ACTIVE_OPTIONS);

        Label syncInputTriggerLabel = new Label(inputGroup, SWT.LEFT);
        syncInputTriggerLabel.setText("Trigger");
        syncInputTriggerLabel.setFont(fontRegistry.get("bold"));

        syncInputTriggerComboBox = new Combo(inputGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        syncInputTriggerComboBox.setLayoutData(gridData);
        syncInputTriggerComboBox.setItems(AccessPointPropertyManager.SYNC_INPUT_TRIGGER_OPTIONS);

        // BORDER and a white background frame the diagram; setSynchronizationImages changes its
        // image.
        syncInputTriggerImage = new Label(inputGroup, SWT.CENTER | SWT.BORDER);
        syncInputTriggerImage.setImage(ImageUtil.SYNC_DISABLED);
        syncInputTriggerImage.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        gridData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
        gridData.horizontalSpan = 6;
        syncInputTriggerImage.setLayoutData(gridData);

        // widthHint and heightHint give the wrapping text a fixed starting size, so long
        // explanations wrap at about 450 pixels instead of widening the dialog.
        syncInputInfo = new Text(inputGroup, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.READ_ONLY);
        gridData = new GridData(SWT.FILL, SWT.FILL, false, true);
        gridData.horizontalSpan = 6;
        gridData.widthHint = 450;
        gridData.heightHint = 90;
        syncInputInfo.setLayoutData(gridData);

        // An empty label takes one row of the single-column panel, leaving a gap between the input
        // and output groups.
        @SuppressWarnings("unused")
        Label separator = new Label(synchronizationPanel, SWT.NONE);

        outputGroup = new Group(synchronizationPanel, SWT.NONE);
        outputGroup.setText("Output Trigger");
        outputGroup.setFont(fontRegistry.get("bold"));
        gridLayout = new GridLayout(6, false);
        outputGroup.setLayout(gridLayout);
        gridData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
        outputGroup.setLayoutData(gridData);

        Label syncOutputShapeLabel = new Label(outputGroup, SWT.LEFT);
        syncOutputShapeLabel.setText("Shape");
        syncOutputShapeLabel.setFont(fontRegistry.get("bold"));

        syncOutputShapeComboBox = new Combo(outputGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        syncOutputShapeComboBox.setLayoutData(gridData);
        syncOutputShapeComboBox.setItems(AccessPointPropertyManager.SYNC_SHAPE_OPTIONS);

        Label syncOutputActiveLabel = new Label(outputGroup, SWT.LEFT);
        syncOutputActiveLabel.setText("Level");
        syncOutputActiveLabel.setFont(fontRegistry.get("bold"));

        syncOutputActiveComboBox = new Combo(outputGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        syncOutputActiveComboBox.setLayoutData(gridData);
        syncOutputActiveComboBox.setItems(AccessPointPropertyManager.SYNC_ACTIVE_OPTIONS);

        Label syncOutputTriggerLabel = new Label(outputGroup, SWT.LEFT);
        syncOutputTriggerLabel.setText("Trigger");
        syncOutputTriggerLabel.setFont(fontRegistry.get("bold"));

        syncOutputTriggerComboBox = new Combo(outputGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        syncOutputTriggerComboBox.setLayoutData(gridData);
        syncOutputTriggerComboBox.setItems(AccessPointPropertyManager.SYNC_OUTPUT_TRIGGER_OPTIONS);

        syncOutputTriggerImage = new Label(outputGroup, SWT.CENTER | SWT.BORDER);
        syncOutputTriggerImage.setImage(ImageUtil.SYNC_DISABLED);
        syncOutputTriggerImage.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        gridData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
        gridData.horizontalSpan = 6;
        syncOutputTriggerImage.setLayoutData(gridData);

        syncOutputInfo = new Text(outputGroup, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.READ_ONLY);
        gridData = new GridData(SWT.FILL, SWT.FILL, false, true);
        gridData.horizontalSpan = 6;
        gridData.widthHint = 450;
        gridData.heightHint = 90;
        syncOutputInfo.setLayoutData(gridData);

        // Listeners

        syncInputShapeComboBox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Any input shape other than index 0 forces the output shape back to index 0, so
                // these combos never leave input and output enabled at once. Combo.select fires no
                // selection event, so the output listener does not run in turn.
                // dirtyAccessPointConfig then reads both combos, so the forced value is stored
                // too.
                if(syncInputShapeComboBox.getSelectionIndex() > 0) {
                    syncOutputShapeComboBox.select(0);
                }
                dirtyAccessPointConfig();
            }
        });

        syncInputActiveComboBox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                dirtyAccessPointConfig();
            }
        });

        syncInputTriggerComboBox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                dirtyAccessPointConfig();
            }
        });

        syncOutputShapeComboBox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Mirror of the input shape rule: enabling an output shape resets the input shape
                // to index 0. Example: input is at 1 and the user picks output 2. Input becomes 0,
                // and setSynchronizationImages then shows the disabled input image with empty
                // input text.
                if(syncOutputShapeComboBox.getSelectionIndex() > 0) {
                    syncInputShapeComboBox.select(0);
                }
                dirtyAccessPointConfig();
            }
        });

        syncOutputActiveComboBox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                dirtyAccessPointConfig();
            }
        });

        syncOutputTriggerComboBox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                dirtyAccessPointConfig();
            }
        });

        // init must run after every widget and listener exists, because it selects combo items,
        // toggles the groups and fills the access point combo.
        init();

        // Returns the composite it was given, whose layout was replaced above with a single
        // column.
        return parent;
    }

    /**
     * Called by every sync combo listener. It rebuilds the whole configuration from all six combos
     * rather than changing one field. It then stores the result in systemConfig at the access
     * point combo's current index, replacing the object there. Example: with access point 1
     * selected, changing the input trigger replaces list entry 1, then both figures and texts are
     * redrawn. Any exception is logged and shown in an error box; one thrown before the set leaves
     * the stored entry as it was.
     */
    private void dirtyAccessPointConfig() {
        try {
            AccessPointConfiguration apConfig = getAccessPointConfigurationFromDialog();
            systemConfig.getAccessPointConfigurationList().set(apComboBox.getSelectionIndex(), apConfig);
            setSynchronizationImages();
        } catch(Exception e) {
            LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
            MessageDialog.openError(getShell(), "Error", e.toString());
        }
    }

    /**
     * Translates each combo's selection index back to the option string at the same position in
     * the array that filled that combo. SWT reports -1 when a combo has no selection, and the
     * array lookup then throws; callers receive that through the declared Exception.
     */
    public AccessPointConfiguration getAccessPointConfigurationFromDialog() throws Exception {
        AccessPointConfiguration config = new AccessPointConfiguration();
        config.setSyncInputShape(AccessPointPropertyManager.SYNC_SHAPE_OPTIONS[syncInputShapeComboBox.getSelectionIndex()]);
        config.setSyncInputActive(AccessPointPropertyManager.SYNC_ACTIVE_OPTIONS[syncInputActiveComboBox.getSelectionIndex()]);
        config.setSyncInputTrigger(AccessPointPropertyManager.SYNC_INPUT_TRIGGER_OPTIONS[syncInputTriggerComboBox.getSelectionIndex()]);
        config.setSyncOutputShape(AccessPointPropertyManager.SYNC_SHAPE_OPTIONS[syncOutputShapeComboBox.getSelectionIndex()]);
        config.setSyncOutputActive(AccessPointPropertyManager.SYNC_ACTIVE_OPTIONS[syncOutputActiveComboBox.getSelectionIndex()]);
        config.setSyncOutputTrigger(AccessPointPropertyManager.SYNC_OUTPUT_TRIGGER_OPTIONS[syncOutputTriggerComboBox.getSelectionIndex()]);
        return config;
    }

    /**
     * Called once, from createDialogArea. It clears the named SystemConfig. When the device layer
     * reports at least one attached access point, it opens the context and loads each access
     * point's six stored properties by module id. Errors are only logged, so the dialog still
     * opens with whatever was loaded before the failure.
     */
    public void init() {

        systemConfig = SystemConfig.getByName("ExternalSyncConfig");
        systemConfig.clear();

        Context context = Context_.getInstance();

        long numAPs = 0;

        try {
            // The count comes from AP_ before the context is opened, and the context is opened
            // only when the count is positive.
            numAPs = AP_.getNumAPsAttached();
            if(numAPs > 0) {
                context.open();
                for(int i = 0; i < numAPs; i++) {
                    // Module ids are looked up by position, so each access point's configuration
                    // is built in index order from 0 up to numAPs minus 1.
                    long moduleId = context.getAPIdByIndex(i);
                    AccessPointConfiguration apConfiguration = new AccessPointConfiguration();
                    // Property keys use the module id written as a decimal string, the same form
                    // saveAccessPointConfiguration uses when writing them back.
                    apConfiguration.setSyncInputShape(AccessPointPropertyManager.getPropertyValue(String.valueOf(moduleId), AccessPointPropertyManager.SYNC_INPUT_SHAPE));
                    apConfiguration.setSyncInputActive(AccessPointPropertyManager.getPropertyValue(String.valueOf(moduleId), AccessPointPropertyManager.SYNC_INPUT_ACTIVE));
                    apConfiguration.setSyncInputTrigger(AccessPointPropertyManager.getPropertyValue(String.valueOf(moduleId), AccessPointPropertyManager.SYNC_INPUT_TRIGGER));
                    apConfiguration.setSyncOutputShape(AccessPointPropertyManager.getPropertyValue(String.valueOf(moduleId), AccessPointPropertyManager.SYNC_OUTPUT_SHAPE));
                    apConfiguration.setSyncOutputActive(AccessPointPropertyManager.getPropertyValue(String.valueOf(moduleId), AccessPointPropertyManager.SYNC_OUTPUT_ACTIVE));
                    apConfiguration.setSyncOutputTrigger(AccessPointPropertyManager.getPropertyValue(String.valueOf(moduleId), AccessPointPropertyManager.SYNC_OUTPUT_TRIGGER));
                    systemConfig.addAP(moduleId, "", apConfiguration);
                }

                // The first access point is shown by default. This matches iAP's initial value of
                // 0.
                AccessPointConfiguration config = systemConfig.getAccessPointConfigurationList().get(0);
                setAccessPointConfigurationToDialog(config);

                // Fills the combo from systemConfig with item 0 selected, matching the
                // configuration just loaded into the widgets.
                SystemConfig.setAccessPointComboFromSysConfig(apComboBox, systemConfig, 0);
            } else {
                // No access points attached: disable the configuration controls
                DialogUtil.toggleControl(inputGroup, false, true);
                DialogUtil.toggleControl(outputGroup, false, true);
                // Selecting the single placeholder item makes the combo show its message. The six
                // sync combos stay unselected, and their images keep the disabled picture set in
                // createDialogArea.
                apComboBox.select(0);
            }
        } catch(Exception ex) {
            LoggingUtil.logError("Error encountered retrieving external synchronization configuration.", ex);
        } finally {
            try {
                // Runs on every path through the try. Its own APDMException is caught here, so a
                // close failure is only logged and never escapes init.
                context.close();
            } catch(APDMException ex) {
                LoggingUtil.logError("Error encountered retrieving external synchronization configuration.", ex);
            }
        }
    }

    private void resetAccessPointConfigurations(int iAP) {
        int nAPs = systemConfig.getAPCaseIdList().size();
        for(int i = 0; i < nAPs; i++) {
            if(i != iAP) {
                systemConfig.getAccessPointConfigurationList().get(i).reset();
            }
        }
    }

    /**
     * Every access point's configuration, with the edits made to it, is written out.
     */
    private void saveAccessPointConfiguration() {
        // This reads only systemConfig and never touches widgets, so it does not depend on the
        // dialog's controls still existing when the OK listener runs.
        int nAPs = systemConfig.getAPCaseIdList().size();
        // Walks the module id list and the configuration list by the same position i, so each
        // module id is saved with the configuration init built for it. Every access point is
        // saved, including ones never shown or edited, with whatever entry systemConfig holds at
        // that moment.
        for(int i = 0; i < nAPs; i++) {
            Long moduleId = systemConfig.getAPModuleIdList().get(i);
            AccessPointConfiguration config = systemConfig.getAccessPointConfigurationList().get(i);
            // Written under the module id's decimal string, the same key form init reads from.
            AccessPointPropertyManager.saveProperties(String.valueOf(moduleId), config);
        }
    }

    /**
     * For each combo, selects the position of the stored string in the option array that filled
     * it, so a configuration from getAccessPointConfigurationFromDialog comes back to the same
     * selections. Example: a stored input shape equal to SYNC_SHAPE_OPTIONS[1] selects item 1,
     * which setSynchronizationImages treats as the level case.
     */
    public void setAccessPointConfigurationToDialog(AccessPointConfiguration config) {
        syncInputShapeComboBox.select(AccessPointPropertyManager.findIndex(AccessPointPropertyManager.SYNC_SHAPE_OPTIONS, config.getSyncInputShape()));
        syncInputActiveComboBox.select(AccessPointPropertyManager.findIndex(AccessPointPropertyManager.SYNC_ACTIVE_OPTIONS, config.getSyncInputActive()));
        syncInputTriggerComboBox.select(AccessPointPropertyManager.findIndex(AccessPointPropertyManager.SYNC_INPUT_TRIGGER_OPTIONS, config.getSyncInputTrigger()));
        syncOutputShapeComboBox.select(AccessPointPropertyManager.findIndex(AccessPointPropertyManager.SYNC_SHAPE_OPTIONS, config.getSyncOutputShape()));
        syncOutputActiveComboBox.select(AccessPointPropertyManager.findIndex(AccessPointPropertyManager.SYNC_ACTIVE_OPTIONS, config.getSyncOutputActive()));
        syncOutputTriggerComboBox.select(AccessPointPropertyManager.findIndex(AccessPointPropertyManager.SYNC_OUTPUT_TRIGGER_OPTIONS, config.getSyncOutputTrigger()));
        // Combo.select raises no selection events, so the figures are redrawn here explicitly. For
        // the same reason, nothing is written back to systemConfig while loading.
        setSynchronizationImages();
    }

    /**
     * Chooses one diagram and one explanation for input and one for output purely from combo
     * selection indexes, so each branch's meaning depends on the order of the option arrays in
     * AccessPointPropertyManager. The input trigger has four cases, and its last else takes every
     * index other than 0, 1 and 2. The output trigger has three, and its last else takes every
     * index other than 0 and 1. syncInfo is reused: it is built for input and written to
     * syncInputInfo, then rebuilt for output.
     */
    private void setSynchronizationImages() {
        String syncInfo;

        // Input
        if(syncInputShapeComboBox.getSelectionIndex() == 0) {
            // Disabled
            syncInputTriggerImage.setImage(ImageUtil.SYNC_DISABLED);
            syncInfo = "";
        } else if(syncInputShapeComboBox.getSelectionIndex() == 1) {
            // Level
            syncInfo = inputPreamble;
            // Polarity: index 0 picks the active-low images and wording, and any other index picks
            // the active-high ones.
            if(syncInputActiveComboBox.getSelectionIndex() == 0) {
                // Active Low
                if(syncInputTriggerComboBox.getSelectionIndex() == 0) {
                    // Start/Stop
                    syncInputTriggerImage.setImage(ImageUtil.SYNC_LEVEL_LOW);
                    syncInfo += "\n\u2022 In this figure, the start and end of the recording is triggered externally, but it could be started or stopped manually as well.";
                } else if(syncInputTriggerComboBox.getSelectionIndex() == 1) {
                    // Start Only
                    syncInputTriggerImage.setImage(ImageUtil.SYNC_LEVEL_LOW_INPUT_START_ONLY);
                    // Each sentence describes the image chosen just above it, so changing an image
                    // constant here also means changing its matching sentence.
                    syncInfo += "\n\u2022 In this figure, the start of the recording is triggered externally and ended manually. "
                            + "Note how the return to +V from the external system has no effect on the recording after it has started.";
                } else if(syncInputTriggerComboBox.getSelectionIndex() == 2) {
                    // Stop Only
                    syncInputTriggerImage.setImage(ImageUtil.SYNC_LEVEL_LOW_INPUT_STOP_ONLY);
                    syncInfo += "\n\u2022 In this figure, the recording is started manually and the end is triggered externally. "
                            + "Note how the change to 0V from the external system has no effect on the recording before it has been started manually.";
                } else {
                    // None
                    syncInputTriggerImage.setImage(ImageUtil.SYNC_LEVEL_LOW_INPUT_NONE);
                    // This branch only picks the picture and the wording; it sets no device
                    // behavior itself.
                    syncInfo += "\n\u2022 In this figure, the recording is started and ended manually. The external synchronization signal has no effect on the recording, "
                            + "but the trigger events and their times are logged to your recording (HDF only).";
                }
            } else {
                // Active High
                if(syncInputTriggerComboBox.getSelectionIndex() == 0) {
                    // Start/Stop
                    syncInputTriggerImage.setImage(ImageUtil.SYNC_LEVEL_HIGH);
                    syncInfo += "\n\u2022 In this figure, the start and end of the recording is triggered externally, but it could be started or stopped manually as well.";
                } else if(syncInputTriggerComboBox.getSelectionIndex() == 1) {
                    // Start Only
                    syncInputTriggerImage.setImage(ImageUtil.SYNC_LEVEL_HIGH_INPUT_START_ONLY);
                    syncInfo += "\n\u2022 In this figure, the start of the recording is triggered externally and ended manually. "
                            + "Note how the return to 0V from the external system has no effect on the recording after it has started.";
                } else if(syncInputTriggerComboBox.getSelectionIndex() == 2) {
                    // Stop Only
                    syncInputTriggerImage.setImage(ImageUtil.SYNC_LEVEL_HIGH_INPUT_STOP_ONLY);
                    syncInfo += "\n\u2022 In this figure, the recording is started manually and the end is triggered externally. "
                            + "Note how the change to +V from the external system has no effect on the recording before it has been started manually.";
                } else {
                    // None
                    syncInputTriggerImage.setImage(ImageUtil.SYNC_LEVEL_HIGH_INPUT_NONE);
                    syncInfo += "\n\u2022 In this figure, the recording is started and ended manually. The external synchronization signal has no effect on the recording, "
                            + "but the trigger events and their times are logged to your recording (HDF only).";
                }
            }
        } else {
            // Edge
            syncInfo = inputPreamble;
            // The edge case mirrors the level case, using the SYNC_EDGE images and pulse wording
            // in place of level-change wording.
            if(syncInputActiveComboBox.getSelectionIndex() == 0) {
                // Active Low
                if(syncInputTriggerComboBox.getSelectionIndex() == 0) {
                    // Start/Stop
                    syncInputTriggerImage.setImage(ImageUtil.SYNC_EDGE_LOW);
                    syncInfo += "\n\u2022 In this figure, the start and end of the recording is triggered externally, but it could be started or stopped manually as well.";
                } else if(syncInputTriggerComboBox.getSelectionIndex() == 1) {
                    // Start Only
                    syncInputTriggerImage.setImage(ImageUtil.SYNC_EDGE_LOW_INPUT_START_ONLY);
                    syncInfo += "\n\u2022 In this figure, the start of the recording is triggered externally and ended manually. "
                            + "Note how the second pulse from the external system has no effect on the recording after it has started.";
                } else if(syncInputTriggerComboBox.getSelectionIndex() == 2) {
                    // Stop Only
                    syncInputTriggerImage.setImage(ImageUtil.SYNC_EDGE_LOW_INPUT_STOP_ONLY);
                    syncInfo += "\n\u2022 In this figure, the recording is started manually and the end is triggered externally. "
                            + "Note how the first pulse from the external system has no effect on the recording before it has been started manually.";
                } else {
                    // None
                    syncInputTriggerImage.setImage(ImageUtil.SYNC_EDGE_LOW_INPUT_NONE);
                    syncInfo += "\n\u2022 In this figure, the recording is started and ended manually. The external synchronization signal has no effect on the recording, "
                            + "but the trigger events and their times are logged to your recording (HDF only).";
                }
            } else {
                // Active High
                if(syncInputTriggerComboBox.getSelectionIndex() == 0) {
                    // Start/Stop
                    syncInputTriggerImage.setImage(ImageUtil.SYNC_EDGE_HIGH);
                    syncInfo += "\n\u2022 In this figure, the start and end of the recording is triggered externally, but it could be started or stopped manually as well.";
                } else if(syncInputTriggerComboBox.getSelectionIndex() == 1) {
                    // Start Only
                    syncInputTriggerImage.setImage(ImageUtil.SYNC_EDGE_HIGH_INPUT_START_ONLY);
                    syncInfo += "\n\u2022 In this figure, the start of the recording is triggered externally and ended manually. "
                            + "Note how the second pulse from the external system has no effect on the recording after it has started.";
                } else if(syncInputTriggerComboBox.getSelectionIndex() == 2) {
                    // Stop Only
                    syncInputTriggerImage.setImage(ImageUtil.SYNC_EDGE_HIGH_INPUT_STOP_ONLY);
                    syncInfo += "\n\u2022 In this figure, the recording is started manually and the end is triggered externally. "
                            + "Note how the first pulse from the external system has no effect on the recording before it has been started manually.";
                } else {
                    // None
                    syncInputTriggerImage.setImage(ImageUtil.SYNC_EDGE_HIGH_INPUT_NONE);
                    syncInfo += "\n\u2022 In this figure, the recording is started and ended manually. The external synchronization signal has no effect on the recording, "
                            + "but the trigger events and their times are logged to your recording (HDF only).";
                }
            }
        }

        // Written once after the whole input branch, so every input case updates the text box,
        // including disabled with empty text.
        syncInputInfo.setText(syncInfo);

        // Output
        if(syncOutputShapeComboBox.getSelectionIndex() == 0) {
            // Disabled
            syncOutputTriggerImage.setImage(ImageUtil.SYNC_DISABLED);
            syncInfo = "";
        } else if(syncOutputShapeComboBox.getSelectionIndex() == 1) {
            // Level
            syncInfo = outputPreamble;
            // Output has no none trigger: index 0 is start and stop, 1 is start only, and every
            // other index is stop only.
            if(syncOutputActiveComboBox.getSelectionIndex() == 0) {
                // Active Low
                if(syncOutputTriggerComboBox.getSelectionIndex() == 0) {
                    // Start/Stop
                    syncOutputTriggerImage.setImage(ImageUtil.SYNC_LEVEL_LOW);
                    syncInfo += "\n\u2022 In this figure, the output level changes at both the start and end of the recording.";
                } else if(syncOutputTriggerComboBox.getSelectionIndex() == 1) {
                    // Start Only
                    syncOutputTriggerImage.setImage(ImageUtil.SYNC_LEVEL_LOW_OUTPUT_START_ONLY);
                    syncInfo += "\n\u2022 In this figure, the output level only changes at the beginning of the recording.";
                } else {
                    // Stop Only
                    syncOutputTriggerImage.setImage(ImageUtil.SYNC_LEVEL_LOW_OUTPUT_STOP_ONLY);
                    syncInfo += "\n\u2022 In this figure, the output level only changes at the end of the recording.";
                }
            } else {
                // Active High
                if(syncOutputTriggerComboBox.getSelectionIndex() == 0) {
                    // Start/Stop
                    syncOutputTriggerImage.setImage(ImageUtil.SYNC_LEVEL_HIGH);
                    syncInfo += "\n\u2022 In this figure, the output level changes at both the start and end of the recording.";
                } else if(syncOutputTriggerComboBox.getSelectionIndex() == 1) {
                    // Start Only
                    syncOutputTriggerImage.setImage(ImageUtil.SYNC_LEVEL_HIGH_OUTPUT_START_ONLY);
                    syncInfo += "\n\u2022 In this figure, the output level only changes at the beginning of the recording.";
                } else {
                    // Stop Only
                    syncOutputTriggerImage.setImage(ImageUtil.SYNC_LEVEL_HIGH_OUTPUT_STOP_ONLY);
                    syncInfo += "\n\u2022 In this figure, the output level only changes at the end of the recording.";
                }
            }
        } else {
            // Edge
            syncInfo = outputPreamble;
            // Same polarity and trigger mapping as the output level case, using the SYNC_EDGE
            // output images and pulse wording.
            if(syncOutputActiveComboBox.getSelectionIndex() == 0) {
                // Active Low
                if(syncOutputTriggerComboBox.getSelectionIndex() == 0) {
                    // Start/Stop
                    syncOutputTriggerImage.setImage(ImageUtil.SYNC_EDGE_LOW);
                    syncInfo += "\n\u2022 In this figure, the output pulse is generated at both the start and end of the recording.";
                } else if(syncOutputTriggerComboBox.getSelectionIndex() == 1) {
                    // Start Only
                    syncOutputTriggerImage.setImage(ImageUtil.SYNC_EDGE_LOW_OUTPUT_START_ONLY);
                    syncInfo += "\n\u2022 In this figure, the output pulse is generated only at the beginning of the recording.";
                } else {
                    // Stop Only
                    syncOutputTriggerImage.setImage(ImageUtil.SYNC_EDGE_LOW_OUTPUT_STOP_ONLY);
                    syncInfo += "\n\u2022 In this figure, the output pulse is generated only at the end of the recording.";
                }
            } else {
                // Active High
                if(syncOutputTriggerComboBox.getSelectionIndex() == 0) {
                    // Start/Stop
                    syncOutputTriggerImage.setImage(ImageUtil.SYNC_EDGE_HIGH);
                    syncInfo += "\n\u2022 In this figure, the output pulse is generated at both the start and end of the recording.";
                } else if(syncOutputTriggerComboBox.getSelectionIndex() == 1) {
                    // Start Only
                    syncOutputTriggerImage.setImage(ImageUtil.SYNC_EDGE_HIGH_OUTPUT_START_ONLY);
                    syncInfo += "\n\u2022 In this figure, the output pulse is generated only at the beginning of the recording.";
                } else {
                    // Stop Only
                    syncOutputTriggerImage.setImage(ImageUtil.SYNC_EDGE_HIGH_OUTPUT_STOP_ONLY);
                    syncInfo += "\n\u2022 In this figure, the output pulse is generated only at the end of the recording.";
                }
            }
        }

        // Set after the output branch, mirroring the input text update.
        syncOutputInfo.setText(syncInfo);
    }

    /**
     * Re-applies to all widgets the entry systemConfig holds for the access point combo's index.
     * dirtyAccessPointConfig overwrites that entry on every combo change, so what comes back is
     * the most recently stored state for that access point. The count check keeps the
     * placeholder's index 0 from being used against an empty list.
     */
    public void undo() {
        if(systemConfig.getNumberOfAccessPoints() > 0) {
            setAccessPointConfigurationToDialog(systemConfig.getAccessPointConfigurationList().get(apComboBox.getSelectionIndex()));
        }
    }
}
