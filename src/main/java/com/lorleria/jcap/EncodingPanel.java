/*
 * Modal dialog that shows the charset stored under PosMapEncoding in JCap.prop and lets the user
 * pick or type a replacement in an editable combo filled from Encoding. Tooltips on the labels and
 * the combo are refreshed from Encoding's descriptions as the selection changes. Save writes the
 * chosen name back to the property and then closes; Cancel closes without writing, and closeWindow
 * records the window bounds through Util on either path.
 */
package com.lorleria.jcap;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class EncodingPanel extends JDialog implements Closable {

    JPanel textBlock             = new JPanel();
    JPanel buttonPanel           = new JPanel(new FlowLayout(FlowLayout.CENTER));
    JLabel labelCurrent          = new JLabel("Current charset");
    JLabel txtCurrent            = new JLabel("");
    /**
     * Must stay above comboEncoding: field initializers run in text order, and the combo is built
     * from this instance's array, which keeps combo indexes equal to array indexes for
     * getTooltip(int).
     */
    Encoding encoding            = new Encoding();  
    JLabel labelEncoding         = new JLabel("New charset");
    JComboBox comboEncoding      = new JComboBox(encoding.getCharsets());
    LinkLabel infoUrl            = new LinkLabel("Info on sun's web site about encodings", "http://java.sun.com/j2se/1.4.2/docs/guide/intl/encoding.doc.html");
    
    public EncodingPanel(final JCap _jcap) {
        // The second argument makes the dialog modal over the JCap window.
        super(_jcap,true);
        
        // Set the current values
        txtCurrent.setText(JCap.prop.getProperty("PosMapEncoding"));
        // A stored name missing from the list shows "no description found" as its tooltip.
        setCurrentTooltip(txtCurrent.getText());
        
        // Set the tooltip for item preview
        setComboTooltip();
        // Being editable, the combo can hold a typed String with no list index, which
        // setComboTooltip and save both allow for.
        comboEncoding.setEditable(true);
        comboEncoding.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Runs on each selection change, including a committed typed entry, so the tooltip
                // tracks the current choice.
                setComboTooltip();
            }
        });
        
        // Build the text block
        textBlock.setLayout(new RiverLayout());
        textBlock.setBorder(BorderFactory.createTitledBorder("Encoding of meta files"));
        textBlock.add("left",labelCurrent);
        textBlock.add("tab left",txtCurrent);
        textBlock.add("br left",labelEncoding);
        textBlock.add("tab left",comboEncoding);
        textBlock.add("p left", new JLabel("Hover with mouse for showing tooltips!"));
        textBlock.add("br left", infoUrl);        
        
        // Buttons    
        JButton btnSave  = new JButton("Save");
        btnSave.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent evt) {
                save();
              }
            });
        buttonPanel.add(btnSave);        
        JButton btnCancel  = new JButton("Cancel");
        btnCancel.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent evt) {
                closeWindow();
              }
            });
        buttonPanel.add(btnCancel);
        
        getContentPane().setLayout(new BorderLayout());
        setTitle("Encoding of meta files");
        getContentPane().add(textBlock,BorderLayout.NORTH);
        getContentPane().add(buttonPanel,BorderLayout.SOUTH);        

        validate();
        setResizable(false);
        WindowCloser.registerForClosingOnEscapeKey(this, getRootPane());
    }
      
    private void setCurrentTooltip(String name) {
        String cs = encoding.getTooltip(name);
        labelCurrent.setToolTipText(cs);
        txtCurrent.setToolTipText(cs);
    }
    private void setComboTooltip() {                
        int index = comboEncoding.getSelectedIndex();
        // A typed-in charset has no list index, so look it up by name
        String tooltip = index < 0
                ? encoding.getTooltip(String.valueOf(comboEncoding.getSelectedItem()))
                : encoding.getTooltip(index);
        comboEncoding.setToolTipText(tooltip);
        labelEncoding.setToolTipText(tooltip);  
    }    

    public void save() {
        // Appending turns a StringPair into its bare name through toString and keeps a typed
        // String as typed.
        String cs =  new StringBuffer().append(comboEncoding.getSelectedItem()).toString();
        // An empty typed entry stores the platform default name rather than an empty charset.
        if(cs.equals("")) {
            JCap.prop.setProperty("PosMapEncoding", Encoding.defaultEncoding);
        }
        else {
            JCap.prop.setProperty("PosMapEncoding", cs);
        }        
        closeWindow();
    }    
    
    public void closeWindow() {
        // Save the window position
        Util.saveWindowPosition("PosMapEncodingX", "PosMapEncodingY", getBounds());
        // Close the window
        dispose();
    }
}
