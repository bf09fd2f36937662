import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TinyQuran extends MIDlet implements CommandListener {
	
	private Form frmVerseDisplay;
	private Command cmdBacktoIndex;
	private Font verseFont;
	private Command cmdNext;
	private Command cmdPrevious;
	private StringItem txtVerse;
	private List lstSura;
	
	private Command cmdRangeOn;
	private Command cmdRangeForward;
	private Command cmdRangeBackward;
	private Form frmRangeAccept;
	private TextField fromVerse;
	private TextField toVerse;
	private Command okCommandRange;
	private List lstMain;
	private Form frmGotoSura;
	private Command okCommand;
	private Command okCommandGoto;
	private TextField txtSuraNo;
	private Command backCommand;
	private Alert aboutAlert;
	private Command cmdRangeOff;
	private Command cmdRangeCancel;
	private Form frmWait;
	private Ticker tickerWait;
	private Command cmdBackToVerse;
	private StringItem txtWait;
	private Alert frmAlert;
	private Form frmSettings;
	private ChoiceGroup chkSettingsFontSize;
	private ChoiceGroup chkSettingsFontFace;
	private ChoiceGroup chkSettingsOthers;
	private Command cmdSaveState;
	private Command cmdEditRange;

	/**
	 * This method should return an instance of the display.
	 */
	public Display getDisplay () {
		return Display.getDisplay(this);
	}
	
	/**
	 * This method should exit the midlet.
	 */
	public void exitMIDlet() {
		getDisplay().setCurrent(null);
		destroyApp(true);
		notifyDestroyed();
	}
	
	/**
	 * This method returns instance for frmVerseDisplay component and should be called instead of accessing field directly.
	 * @return Instance for frmVerseDisplay component
	 */
	public Form get_frmVerseDisplay() {
	    if (frmVerseDisplay == null) {
			frmVerseDisplay = new Form(null, new Item[] { get_txtVerse() });
			frmVerseDisplay.addCommand(get_cmdBacktoIndex());
			frmVerseDisplay.addCommand(get_cmdNext());
			frmVerseDisplay.addCommand(get_Previous());
			frmVerseDisplay.addCommand(get_RangeOn());
			frmVerseDisplay.addCommand(get_SaveState());
			frmVerseDisplay.setCommandListener(this);
	    }
	    return frmVerseDisplay;
	}
	
	/**
	 * This method returns instance for txtVerse component and should be called instead of accessing field directly.
	 * @return Instance for txtVerse component
	 */
	public StringItem get_txtVerse() {
	    if (txtVerse == null) {
			txtVerse = new StringItem("Capiton ", "dc");
			txtVerse.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_VEXPAND);
			txtVerse.setFont(get_verseFont());
	    }
	    return txtVerse;
	}
	
	/**
	 * This method returns instance for cmdBacktoIndex component and should be called instead of accessing field directly.
	 * @return Instance for cmdBacktoIndex component
	 */
	public Command get_cmdBacktoIndex() {
	    if (cmdBacktoIndex == null) {
			cmdBacktoIndex = new Command("Index", Command.SCREEN, 1);
	    }
	    return cmdBacktoIndex;
	}
	
	/**
	 * This method returns instance for verseFont component and should be called instead of accessing field directly.
	 * @return Instance for verseFont component
	 */
	public Font get_verseFont() {
	    if (verseFont == null) {
			if (fontBold)
							verseFont = Font.getFont(fontFace, Font.STYLE_BOLD, fontSize);
						else
							verseFont = Font.getFont(fontFace,Font.STYLE_PLAIN, fontSize);
	    }
	    return verseFont;
	}
	
	/**
	 * This method returns instance for cmdNext component and should be called instead of accessing field directly.
	 * @return Instance for cmdNext component
	 */
	public Command get_cmdNext() {
	    if (cmdNext == null) {
			cmdNext = new Command("Next", Command.BACK, 1);
	    }
	    return cmdNext;
	}
	
	/**
	 * This method returns instance for cmdPrevious component and should be called instead of accessing field directly.
	 * @return Instance for cmdPrevious component
	 */
	public Command get_Previous() {
	    if (cmdPrevious == null) {
			cmdPrevious = new Command("Prev", "Previous", Command.OK, 1);
	    }
	    return cmdPrevious;
	}
	
	/**
	 * This method returns instance for lstSura component and should be called instead of accessing field directly.
	 * @return Instance for lstSura component
	 */
	public List get_lstSura() {
	    if (lstSura == null) {
			lstSura = new List(null,Choice.IMPLICIT, new String[0], new Image[0]);
			lstSura.addCommand(get_okCommand());
			lstSura.addCommand(get_backCommand());
			lstSura.setCommandListener(this);
			lstSura.setSelectedFlags(new boolean[] {});
			// Selecting an item fires okCommand instead of List.SELECT_COMMAND, and commandAction
			// checks for okCommand on this list.
			lstSura.setSelectCommand(get_okCommand());

			// full.html present means every sura is bundled, so no per-file check is needed
			InputStream is=null;
			boolean allBundled = false;
			is = this.getClass().getResourceAsStream("/adata/full.html");
			if (is != null) {
				allBundled = true;
			}
			String title [] = {"1. AL-FATIHA",
					"2. AL-BAQARA",
					"3. AAL-E-IMRAN",
					"4. AN-NISA",
					"5. AL-MAEDA",
					"6. AL-ANAAM",
					"7. AL-ARAF",
					"8. AL-ANFAL",
					"9. AT-TAWBA",
					"10. YUNUS",
					"11. HUD",
					"12. YUSUF",
					"13. AR-RAD",
					"14. IBRAHIM",
					"15. AL-HIJR",
					"16. AN-NAHL",
					"17. AL-ISRA",
					"18. AL-KAHF",
					"19. MARYAM",
					"20. TA-HA",
					"21. AL-ANBIYA",
					"22. AL-HAJJ",
					"23. AL-MUMENOON",
					"24. AN-NOOR",
					"25. AL-FURQAN",
					"26. ASH-SHUARA",
					"27. AN-NAML",
					"28. AL-QASAS",
					"29. AL-ANKABOOT",
					"30. AR-ROOM",
					"31. LUQMAN",
					"32. AS-SAJDA",
					"33. AL-AHZAB",
					"34. SABA",
					"35. FATIR",
					"36. YA-SEEN",
					"37. AS-SAAFFAT",
					"38. SAD",
					"39. AZ-ZUMAR",
					"40. AL-GHAFIR",
					"41. FUSSILAT",
					"42. ASH-SHURA",
					"43. AZ-ZUKHRUF",
					"44. AD-DUKHAN",
					"45. AL-JATHIYA",
					"46. AL-AHQAF",
					"47. MUHAMMAD",
					"48. AL-FATH",
					"49. AL-HUJRAAT",
					"50. QAF",
					"51. ADH-DHARIYAT",
					"52. AT-TUR",
					"53. AN-NAJM",
					"54. AL-QAMAR",
					"55. AR-RAHMAN",
					"56. AL-WAQIA",
					"57. AL-HADID",
					"58. AL-MUJADILA",
					"59. AL-HASHR",
					"60. AL-MUMTAHINA",
					"61. AS-SAFF",
					"62. AL-JUMUA",
					"63. AL-MUNAFIQOON",
					"64. AT-TAGHABUN",
					"65. AT-TALAQ",
					"66. AT-TAHRIM",
					"67. AL-MULK",
					"68. AL-QALAM",
					"69. AL-HAAQQA",
					"70. AL-MAARIJ",
					"71. NOOH",
					"72. AL-JINN",
					"73. AL-MUZZAMMIL",
					"74. AL-MUDDATHTHIR",
					"75. AL-QIYAMA",
					"76. AL-INSAN",
					"77. AL-MURSALAT",
					"78. AN-NABA",
					"79. AN-NAZIAT",
					"80. ABASA",
					"81. AT-TAKWIR",
					"82. AL-INFITAR",
					"83. AL-MUTAFFIFIN",
					"84. AL-INSHIQAQ",
					"85. AL-BUROOJ",
					"86. AT-TARIQ",
					"87. AL-ALA",
					"88. AL-GHASHIYA",
					"89. AL-FAJR",
					"90. AL-BALAD",
					"91. ASH-SHAMS",
					"92. AL-LAIL",
					"93. AD-DHUHA",
					"94. AL-INSHIRAH",
					"95. AT-TIN",
					"96. AL-ALAQ",
					"97. AL-QADR",
					"98. AL-BAYYINA",
					"99. AZ-ZALZALA",
					"100. AL-ADIYAT",
					"101. AL-QARIA",
					"102. AT-TAKATHUR",
					"103. AL-ASR",
					"104. AL-HUMAZA",
					"105. AL-FIL",
					"106. QURAISH",
					"107. AL-MAUN",
					"108. AL-KAUTHER",
					"109. AL-KAFIROON",
					"110. AN-NASR",
					"111. AL-MASADD",
					"112. AL-IKHLAS",
					"113. AL-FALAQ",
					"114. AN-NAS"};

			for (int i = 0; i<title.length;i++) {

				// Without full.html, a sura is listed only if its own file exists. The stream is
				// only tested for null, then closed.
				if (!allBundled)
				  is = this.getClass().getResourceAsStream("/adata/"+ (i+1)+ ".html");

				if (is == null && !allBundled) {
					continue;
				} 
				try {
					if (is != null)
						is.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				is=null;

				// Titles keep their "n. " prefix because the okCommand handler parses the sura
				// number from it.
				lstSura.append(title[i], null);
			}
			
	    }
	    return lstSura;
	}
	
	private String suraKey;
	
	public void startApp() {
	    init();
	}

	
	private void init() {
		loadSettings();
		if (loadOnStart) {
			loadBookmark();
		} else {
			// No verse has been shown yet, so the Back command to the verse display is removed.
			getDisplay().setCurrent(get_lstMain());
			lstMain.removeCommand(cmdBackToVerse);
		}
		
		
	}
	
	private void loadBookmark() {
		
		RecordStore rs = null;		
		try {
		  rs = RecordStore.openRecordStore("bookmark", true);
		} catch (RecordStoreException rse) {
		  rse.printStackTrace();
		}
		

		try {
		   // An empty store means nothing has been saved yet. The main menu then opens without
		   // Back, as there is no verse to return to.
		   if (rs.getNumRecords() == 0) 
			   {
				   getDisplay().setCurrent(get_lstMain());
				   lstMain.removeCommand(cmdBackToVerse);
				   
			   }
		   else {
			   byte[] b = rs.getRecord(1);
			   ByteArrayInputStream bais = new ByteArrayInputStream(b);
			   DataInputStream dis = new DataInputStream(bais);
			   // The leading flag is skipped; saveBookmark writes the record only when it is true.
			   dis.readBoolean();
			   suraKey = dis.readUTF();
			   verseIndex = dis.readInt();
			   rangeOn = dis.readBoolean();
			   rangeFrom = dis.readInt();
			   rangeTo = dis.readInt();
			   rawRangeEnd = dis.readInt();
			   dis.close();
			   
				loadSura(suraKey);
				getDisplay().setCurrent(get_frmVerseDisplay());
	            showVerse();
	            
	            // The verse form may hold the commands of a range that is on now, so they are set
	            // here to match the saved rangeOn.
	            if (rangeOn) {
					frmVerseDisplay.addCommand(get_RangeForward());
						frmVerseDisplay.addCommand(get_RangeBackward());
						frmVerseDisplay.addCommand(get_EditRange());
						frmVerseDisplay.addCommand(get_RangeOff());
						frmVerseDisplay.removeCommand(cmdRangeOn);
				} else {
					frmVerseDisplay.removeCommand(get_RangeForward());
					frmVerseDisplay.removeCommand(get_RangeBackward());
					frmVerseDisplay.removeCommand(get_EditRange());
					frmVerseDisplay.removeCommand(get_RangeOff());
					frmVerseDisplay.addCommand(get_RangeOn());
				}
			   
		   }
		
		   rs.closeRecordStore();
      
		   
		} catch (javax.microedition.rms.InvalidRecordIDException irde) { 
		   irde.printStackTrace();
		} catch (javax.microedition.rms.RecordStoreNotOpenException rsnoe) {
		   rsnoe.printStackTrace();
		} catch (IOException ioe) {
		   ioe.printStackTrace();
		} catch (RecordStoreException rse) {
		   rse.printStackTrace();
		  }
		
	}
	
	private void loadSettings() {
		

		RecordStore rs = null;		
		try {
		  rs = RecordStore.openRecordStore("settings", true);
		} catch (RecordStoreException rse) {
		  rse.printStackTrace();
		}
		

		try {
		   if (rs.getNumRecords() == 0) 
			   {
			   // These defaults apply until settings are first saved. The settings form preselects
			   // a size and a face only when the stored values match one of the Font constants it
			   // checks.
			   fontSize = Font.SIZE_LARGE;
				fontFace = Font.FACE_PROPORTIONAL; 
				fontBold = false;
				showRangeInfo = true;
				loadOnStart=false;

			   }
		   else {
			   byte[] b = rs.getRecord(1);
			   ByteArrayInputStream bais = new ByteArrayInputStream(b);
			   DataInputStream dis = new DataInputStream(bais);
			   
			   // The read order must match the write order in saveSettings.
			   loadOnStart = dis.readBoolean();
			   fontSize = dis.readInt();
			   fontFace = dis.readInt(); 
			   fontBold = dis.readBoolean();
			   showRangeInfo = dis.readBoolean();
			   
			   dis.close();
			   
		   }
		
		   rs.closeRecordStore();
      
		   
		} catch (javax.microedition.rms.InvalidRecordIDException irde) { 
		   irde.printStackTrace();
		} catch (javax.microedition.rms.RecordStoreNotOpenException rsnoe) {
		   rsnoe.printStackTrace();
		} catch (IOException ioe) {
		   ioe.printStackTrace();
		} catch (RecordStoreException rse) {
		   rse.printStackTrace();
		  }
		
	}
	
	private void saveSettings() {
		
		
		RecordStore rs = null;		
		try {
		  rs =  RecordStore.openRecordStore("settings", true);
		} catch (RecordStoreException rse) {
		   rse.printStackTrace();
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		 try {

			 // The write order here is the record layout read back by loadSettings.
			 dos.writeBoolean(loadOnStart);
			 dos.writeInt(fontSize);
			 dos.writeInt(fontFace);
			 dos.writeBoolean(fontBold);
			 dos.writeBoolean(showRangeInfo);

		   dos.close();
		   byte[] b = baos.toByteArray();
		   // The store holds a single record. In a fresh store addRecord yields ID 1, which later
		   // saves overwrite.
		   if (rs.getNumRecords() == 0) {
			   rs.addRecord(b, 0, b.length);
		   }
		   else {
			   rs.setRecord(1, b, 0, b.length);
		   }
		   
		   rs.closeRecordStore();

		} catch (javax.microedition.rms.InvalidRecordIDException irde) {
			irde.printStackTrace();
		} catch (javax.microedition.rms.RecordStoreNotOpenException rsnoe) {
			rsnoe.printStackTrace();
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
	}

	private String[] verses; 
	private int verseIndex;
	
	/**
	 * rangeFrom, rangeTo and rawRangeEnd are 0-based verse indexes. rangeTo is clamped to the last
	 * verse; rawRangeEnd is the unclamped end that preserves the window width.
	 */
	private int rangeFrom;
	private int rangeTo;
	private int rawRangeEnd;
	private boolean rangeOn;
	
	private boolean loadOnStart;
	
	
	private int verseCount;
	private int fontSize;
	
	private int fontFace;

	private boolean fontBold;

	private boolean showRangeInfo;

	private boolean editingRange;

	public void commandAction(Command c, Displayable d) {
		if (d == frmVerseDisplay) {
			// Back is added so the menu can return to this verse.
			if (c == cmdBacktoIndex) {
				getDisplay().setCurrent(get_lstMain());
				lstMain.addCommand(get_BackToVerse());
			} else if (c == cmdNext) {
				// Within a range, Next wraps from rangeTo back to rangeFrom. Without a range it
				// wraps from the last verse to the first.
				if (rangeOn) {
					if (verseIndex < rangeTo) {
						verseIndex++;						
					}
					else {
						verseIndex = rangeFrom;
					}
				}
				else {
					if (verseIndex < verses.length-1) {
						verseIndex++;
					}
					else {
						verseIndex=0;
					}
				}
				
				showVerse();
				
				
			} else if (c == cmdPrevious) {
				// Previous stops at the first verse of the sura and does not wrap.
				if (verseIndex == 0)
					return;
				
				verseIndex--;
				showVerse();
			} else if (c == cmdRangeOn) {
				getDisplay().setCurrent(get_RangeAccept());
				editingRange = false;
			} else if (c == cmdRangeOff) {
				frmVerseDisplay.removeCommand(cmdRangeForward);
				frmVerseDisplay.removeCommand(cmdRangeBackward);
				frmVerseDisplay.removeCommand(cmdRangeOff);
				frmVerseDisplay.removeCommand(cmdEditRange);
				frmVerseDisplay.addCommand(get_RangeOn());
				rangeOn = false;

			} else if (c == cmdEditRange) {
				getDisplay().setCurrent(get_RangeAccept());
				editingRange = true;
				fromVerse.setString(String.valueOf(rangeFrom+1));
				toVerse.setString(String.valueOf(rangeTo+1));
				
			} else if (c==cmdRangeForward) {
				// delta is the range width minus one, taken from the unclamped end so that a
				// window cut short at the sura's end keeps its width. Example: verses 1-5 are
				// stored as rangeFrom 0 and rawRangeEnd 4, so delta is 4 and Forward moves the
				// window to 5..9.
				int delta = rawRangeEnd - rangeFrom;
				rangeFrom = rangeFrom + delta + 1;
				rawRangeEnd = rawRangeEnd + delta + 1;
				// Past the last verse the window wraps to the start with its original width. With
				// delta 4 it becomes 0..4.
				if (rangeFrom > verseCount - 1) {
					rangeFrom = 0;
					rawRangeEnd = delta;
					rangeTo = rawRangeEnd;
				}
				else if (rawRangeEnd > verseCount-1) 
					rangeTo = verseCount - 1;
				else
					rangeTo = rawRangeEnd;
				
				verseIndex = rangeFrom;
				showVerse();
				

			} else if (c==cmdRangeBackward) {
				// Backward moves only when a whole window fits before the current start. Otherwise
				// nothing changes, and it never wraps to the end.
				int delta = rawRangeEnd - rangeFrom;
				if (rangeFrom - (delta+1) >= 0) {
					rangeFrom = rangeFrom - delta - 1;
					rawRangeEnd = rawRangeEnd - delta - 1;
					// The new end equals the old rangeFrom minus one, which is always below
					// verseCount, so no clamping is needed here.
					rangeTo = rawRangeEnd;
				}
				else {
					return;
				}
				
				verseIndex = rangeFrom;
				showVerse();

			} else if (c == cmdSaveState) {
				try {
					saveBookmark();
				} catch (RecordStoreException rse) {
					rse.printStackTrace();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}

				showAlert("Current state saved", frmVerseDisplay);
				
			}
		} else if (d == lstSura) {
			if (c == okCommand) {
				String key = lstSura.getString(lstSura.getSelectedIndex());
				// Each list entry starts with the sura number followed by '.', so "12. YUSUF"
				// yields key "12", which names the file /adata/12.html.
				key =  key.substring(0, key.indexOf("."));
						
				suraKey = key;
				loadSura(key);
				
				// A range belongs to one sura, so switching suras turns it off, resets the bounds
				// and restores the Range On command.
				if (rangeOn) {
					frmVerseDisplay.removeCommand(cmdRangeForward);
					frmVerseDisplay.removeCommand(cmdRangeBackward);
					frmVerseDisplay.removeCommand(cmdRangeOff);
					frmVerseDisplay.removeCommand(cmdEditRange);
					frmVerseDisplay.addCommand(get_RangeOn());
					rangeOn = false;
					rangeFrom = 0;
					rangeTo = 0;
					rawRangeEnd = 0;
				}
				
				verseIndex = 0;
				showVerse();
				
				
			} else if (c == backCommand) {
				getDisplay().setCurrent(get_lstMain());
			}
		} else if (d== frmRangeAccept) {
			if (c == okCommandRange) {
				int from = 0;
				int to = 0;
				
				// The fields hold 1-based verse numbers of up to 3 digits. An empty To field
				// defaults to the last verse of the sura.
				if (fromVerse.getString().equals("")) {
					
					showAlert("Enter Range From", frmRangeAccept);
					return;
				}
				else {
					if (toVerse.getString().equals(""))
						toVerse.setString(Integer.toString(verseCount));
						
						
					from = Integer.parseInt(fromVerse.getString());
					to = Integer.parseInt(toVerse.getString());	
					
					if (from > to) {
						showAlert("Range from cannot be greater than To Range", frmRangeAccept);
						return;
					}
					if (to > verseCount) {
						showAlert("Range to is greater than no of verse in Sura", frmRangeAccept);
						return;
					}
					
					if (from <= 0) {
						showAlert("From range cannot less than or equal to zero", frmRangeAccept);
						return;
					}
					
				}
				
				// When editing, the range commands are already on the form and rangeOn is already
				// true, so only the bounds change.
				if (!editingRange) {
					frmVerseDisplay.addCommand(get_RangeForward());
					frmVerseDisplay.addCommand(get_RangeBackward());
					frmVerseDisplay.addCommand(get_EditRange());
					frmVerseDisplay.addCommand(get_RangeOff());
					frmVerseDisplay.removeCommand(cmdRangeOn);
					rangeOn = true;
				}
					
				// Bounds are stored 0-based. A freshly entered range has rawRangeEnd equal to
				// rangeTo.
				rangeFrom = (from - 1);
				rangeTo = (to - 1);
				rawRangeEnd = rangeTo;
				
				
				getDisplay().setCurrent(get_frmVerseDisplay());
				
				verseIndex = rangeFrom;
				showVerse();
				
			} else if (c == cmdRangeCancel) {
				getDisplay().setCurrent(get_frmVerseDisplay());
			}
		} else if (d == lstMain) 
		{
			// Cases follow the order of the lstMain items.
			if (c == List.SELECT_COMMAND) {
			
				switch(get_lstMain().getSelectedIndex()) {
				
				case 0:
					
					getDisplay().setCurrent(get_frmGotoSura());
					
					return;
				case 1:
					getDisplay().setCurrent(get_lstSura());
					
					return;
				case 2:
					loadBookmark();
					return;
				case 3:
					getDisplay().setCurrent(get_frmSettings());
					
					// Font Size
					if (fontSize==Font.SIZE_SMALL) {
						chkSettingsFontSize.setSelectedIndex(0, true);
					} else if (fontSize==Font.SIZE_MEDIUM) {
						chkSettingsFontSize.setSelectedIndex(1, true);
					} else if (fontSize==Font.SIZE_LARGE) {
						chkSettingsFontSize.setSelectedIndex(2, true);
					}
					
					
					// Font Face
					if (fontFace==Font.FACE_SYSTEM) {
						chkSettingsFontFace.setSelectedIndex(0, true);
					} else if (fontFace==Font.FACE_MONOSPACE) {
						chkSettingsFontFace.setSelectedIndex(1, true);
					} else if (fontFace==Font.FACE_PROPORTIONAL) {
						chkSettingsFontFace.setSelectedIndex(2, true);
					}
					
					chkSettingsOthers.setSelectedIndex(0, fontBold);
					chkSettingsOthers.setSelectedIndex(1, showRangeInfo);
					chkSettingsOthers.setSelectedIndex(2, loadOnStart);
					
					return;
				case 4:
					getDisplay().setCurrent(get_About(), get_lstMain());
					return;
				case 5:
					exitMIDlet();
					return;
				}
			}
			else if (c==cmdBackToVerse) {
				getDisplay().setCurrent(get_frmVerseDisplay());
			}

		} else if (d == frmSettings) {
			// okCommand and cmdRangeCancel are shared with other screens; commandAction tells
			// them apart by checking the displayable first.
			if (c==okCommand) {
				
				//Font Size
				boolean[] selectedFlags = new boolean[3];
				int index;
				// An index of -1 means nothing is selected, and the setting keeps its previous
				// value.
				if ((index=chkSettingsFontSize.getSelectedIndex())==-1) {
					//Do Nothing
				} else if (index==0) {
					fontSize = Font.SIZE_SMALL;
				} else if (index==1) {
					fontSize = Font.SIZE_MEDIUM;
				} else if (index==2) {
					fontSize = Font.SIZE_LARGE;
				}

				//Font Face
				if ((index=chkSettingsFontFace.getSelectedIndex())==-1) {
					//Do Nothing
				} else if (index==0) {
					fontFace = Font.FACE_SYSTEM;
				} else if (index==1) {
					fontFace = Font.FACE_MONOSPACE;
				} else if (index==2) {
					fontFace = Font.FACE_PROPORTIONAL;
				}

				
				//Other Settings
				chkSettingsOthers.getSelectedFlags(selectedFlags);
				fontBold = selectedFlags[0];
				showRangeInfo = selectedFlags[1];
				loadOnStart = selectedFlags[2];
				
				saveSettings();
				
				// txtVerse exists only once the verse form has been built, so the new font is
				// applied only in that case.
				if (frmVerseDisplay!= null) {
					Font font;
					if (fontBold)
							font = Font.getFont(fontFace, Font.STYLE_BOLD, fontSize);
						else
							font = Font.getFont(fontFace,Font.STYLE_PLAIN, fontSize);
					txtVerse.setFont(font);
				}
				
				getDisplay().setCurrent(get_lstMain());
				
			}
			else if (c == cmdRangeCancel) {
				getDisplay().setCurrent(get_lstMain());
			}
			
		} else if (d == frmGotoSura)
		{
				if (c==okCommandGoto) {
					
					String key = txtSuraNo.getString();
					if (key.equals(""))
						{
						showAlert("Enter a Sura Number", get_frmGotoSura());
						return;
					}
					int s = Integer.parseInt(key);
					// A number in range whose file is missing is reported by readResource instead.
					if (s<1 || s>114) {
						showAlert("Sura number should be between 1 and 114", get_frmGotoSura());
						return;
					}
					
					boolean result = loadSura(key);
					
					// On failure nothing changes here, because readResource has already shown an
					// alert.
					if (result) {
						suraKey = key;
						if (rangeOn) {
							frmVerseDisplay.removeCommand(cmdRangeForward);
							frmVerseDisplay.removeCommand(cmdRangeBackward);
							frmVerseDisplay.removeCommand(cmdRangeOff);
							frmVerseDisplay.removeCommand(cmdEditRange);
							frmVerseDisplay.addCommand(get_RangeOn());
							rangeOn = false;
							rangeFrom = 0;
							rangeTo = 0;
							rawRangeEnd = 0;
						}
						
						verseIndex = 0;
						showVerse();

						
					}
								
				} else if(c== backCommand) {
					getDisplay().setCurrent(get_lstMain());
				}
			
		}
		
	}

	private boolean loadSura (String suraKey) {
		
		// The wait form stays up while the file is read; on success the verse form replaces it.
		getDisplay().setCurrent(get_frmWait());
		
		String str;
		String filePath ="/adata/"+ suraKey + ".html";
		str =readResource(filePath);
		// readResource returns "" when the file is missing or unreadable. In that case the verses,
		// verseCount and current screen from before are left as they were.
		if (str!="") {
			// Each line of the file is one verse. The verse number shown to the user is the line
			// index plus one.
			verses = split(str, "\n");
			getDisplay().setCurrent(get_frmVerseDisplay());
			verseCount = verses.length;
			return true;
		}
		return false;
	}

	private void showAlert(String string,
			Displayable next) {
		Alert a = get_frmAlert();
		
		a.setString(string);
		getDisplay().setCurrent(a, next);
		
	}
	
	private void showVerse()
	{
		String v = verses[verseIndex];
		// Drops everything up to and including the first '.', so "3.text" shows as "text". A line
		// with no '.' is shown whole, because -1 + 1 is 0.
		v = v.substring(v.indexOf(".")+1);
		
		txtVerse.setText(v);
		
		
		if (rangeOn && showRangeInfo) {
			// The label shows the 1-based start, current and end verses. For sura 2 with range
			// 0..4 and verseIndex 2 it reads "2:(1-3-5)".
			txtVerse.setLabel(suraKey + ":" + "("+(rangeFrom+1) + "-" + (verseIndex+1) + "-" + (rangeTo+1) + ")");
		}
		else {
			txtVerse.setLabel(suraKey + ":" + (verseIndex+1));			
		}
		
		
	}
	
	private String readResource(String fileName) {
			
		StringBuffer b = new StringBuffer();
		InputStream is = null;
		InputStreamReader isr = null;
		try {
			is = this.getClass().getResourceAsStream(fileName);
			// The throw jumps to the catch below, so the caller gets "" after the alert.
			if (is == null) 
				{
					showAlert("Sura not installed or out of range", get_lstMain());
					throw (new Exception("File Does Not Exist"));
				}

			// Devices differ on the accepted encoding name, so both spellings are tried. If both
			// fail, isr stays null, the read below throws, and the outer catch returns "".
			try {
				isr = new InputStreamReader(is, "UTF8");
			} catch (Exception e) {
				try {
					isr = new InputStreamReader(is, "UTF-8");
				} catch (Exception ee) {
					showAlert("Phone do not support encoding used by this program", get_lstMain());
				}
				
			}
		
			// the Main read loop
			int ch;
			// Reads one char at a time into the buffer, so the whole file is held in memory.
			while ((ch = isr.read()) > -1)
	        {
				
	          b.append((char)ch);
	        }

			if (isr !=null)
				isr.close();
			
			
		} catch (Exception e) {
			System.out.println(e);
			return "";
		}
		
		return b.toString();
        
    }
	
	/**
	 * Splits on every occurrence of separator. Empty pieces between adjacent separators are kept,
	 * but a trailing empty piece is dropped, so "a\n\nb\n" gives {"a", "", "b"}. An empty input
	 * gives an empty array.
	 */
	private static String[] split(String original, String separator) {
	    
	    Vector nodes = new Vector();
		
      // Parse nodes into vector
      int index = original.indexOf(separator);
      while (index >= 0) {
          nodes.addElement( original.substring(0, index) );
          original = original.substring(index + separator.length());
          index = original.indexOf(separator);
      }
      // Get the last node
      if (original.length() > 0) {
        nodes.addElement( original );
      }

      
      // Create splitted string array
      String[] result = new String[ nodes.size() ];
      if( nodes.size() > 0 ) {
          for(int loop = 0; loop < nodes.size(); loop++)
          {
              result[loop] = (String)nodes.elementAt( loop );
          }
      }
      return result;
  }

	/**
	 * This method returns instance for cmdRangeOn component and should be called instead of accessing field directly.
	 * @return Instance for cmdRangeOn component
	 */
	public Command get_RangeOn() {
	    if (cmdRangeOn == null) {
			cmdRangeOn = new Command("Range On", Command.SCREEN, 1);
	    }
	    return cmdRangeOn;
	}
	
	/**
	 * This method returns instance for cmdRangeForward component and should be called instead of accessing field directly.
	 * @return Instance for cmdRangeForward component
	 */
	public Command get_RangeForward() {
	    if (cmdRangeForward == null) {
			cmdRangeForward = new Command("Range Forward", Command.SCREEN, 1);
	    }
	    return cmdRangeForward;
	}
	
	/**
	 * This method returns instance for cmdRangeBackward component and should be called instead of accessing field directly.
	 * @return Instance for cmdRangeBackward component
	 */
	public Command get_RangeBackward() {
	    if (cmdRangeBackward == null) {
			cmdRangeBackward = new Command("Range Backward", Command.SCREEN, 1);
	    }
	    return cmdRangeBackward;
	}
	
	/**
	 * This method returns instance for frmRangeAccept component and should be called instead of accessing field directly.
	 * @return Instance for frmRangeAccept component
	 */
	public Form get_RangeAccept() {
	    if (frmRangeAccept == null) {
			frmRangeAccept = new Form(null,new Item[] { get_FromVerse(), get_ToVerse() });
			frmRangeAccept.addCommand(get_okCommandRange());
			frmRangeAccept.addCommand(get_cmdRangeCancel());
			frmRangeAccept.setCommandListener(this);
	    }
	    return frmRangeAccept;
	}
	
	/**
	 * This method returns instance for fromVerse component and should be called instead of accessing field directly.
	 * @return Instance for fromVerse component
	 */
	public TextField get_FromVerse() {
	    if (fromVerse == null) {
			fromVerse = new TextField("From Verse", "", 3, TextField.NUMERIC);
	    }
	    return fromVerse;
	}
	
	/**
	 * This method returns instance for toVerse component and should be called instead of accessing field directly.
	 * @return Instance for toVerse component
	 */
	public TextField get_ToVerse() {
	    if (toVerse == null) {
			toVerse = new TextField("To Verse", null, 3, TextField.NUMERIC);
	    }
	    return toVerse;
	}
	
	/**
	 * This method returns instance for okCommandRange component and should be called instead of accessing field directly.
	 * @return Instance for okCommandRange component
	 */
	public Command get_okCommandRange() {
	    if (okCommandRange == null) {
			okCommandRange = new Command("Ok", Command.OK, 1);
	    }
	    return okCommandRange;
	}
	
	/**
	 * This method returns instance for lstMain component and should be called instead of accessing field directly.
	 * @return Instance for lstMain component
	 */
	public List get_lstMain() {
	    if (lstMain == null) {
			lstMain = new List(null,Choice.IMPLICIT, new String[]{"Go to Sura ...", "Sura List", "Saved State", "Settings...", "About", "Exit" }, new Image[] { null , null , null, null, null,null });
			lstMain.addCommand(get_BackToVerse());
			lstMain.setCommandListener(this);
			lstMain.setSelectedFlags(new boolean[] { false , false, false, false, false, false} );
	    }
	    return lstMain;
	}
	
	/**
	 * This method returns instance for frmGotoSura component and should be called instead of accessing field directly.
	 * @return Instance for frmGotoSura component
	 */
	public Form get_frmGotoSura() {
	    if (frmGotoSura == null) {
			frmGotoSura = new Form(null, new Item[] { get_txtSuraNo() });
			frmGotoSura.addCommand(get_okCommandGoto());
			frmGotoSura.setCommandListener(this);

			frmGotoSura.addCommand(get_backCommand());
	    }
	    return frmGotoSura;
	}
	
	/**
	 * This method returns instance for okCommand component and should be called instead of accessing field directly.
	 * @return Instance for okCommand component
	 */
	public Command get_okCommand() {
	    if (okCommand == null) {
			okCommand = new Command("Ok", Command.OK, 1);
	    }
	    return okCommand;
	}
	
	/**
	 * This method returns instance for okCommandGoto component and should be called instead of accessing field directly.
	 * @return Instance for okCommandGoto component
	 */
	public Command get_okCommandGoto() {
	    if (okCommandGoto == null) {
			okCommandGoto = new Command("Ok", Command.OK, 1);
	    }
	    return okCommandGoto;
	}
	
	/**
	 * This method returns instance for txtSuraNo component and should be called instead of accessing field directly.
	 * @return Instance for txtSuraNo component
	 */
	public TextField get_txtSuraNo() {
	    if (txtSuraNo == null) {
			txtSuraNo = new TextField("Enter Sura No", null, 3, TextField.NUMERIC);
	    }
	    return txtSuraNo;
	}
	
	/**
	 * This method returns instance for backCommand component and should be called instead of accessing field directly.
	 * @return Instance for backCommand component
	 */
	public Command get_backCommand() {
	    if (backCommand == null) {
			backCommand = new Command("Back", Command.BACK, 1);
	    }
	    return backCommand;
	}
	
	/**
	 * This method returns instance for About component and should be called instead of accessing field directly.
	 * @return Instance for About component
	 */
	public Alert get_About() {
	    if (aboutAlert == null) {
			aboutAlert = new Alert("About TinyQuran", "Developed by Sample Soft\n\nVisit us at http://www.samplesoft.example ", null, AlertType.INFO);
			// The alert stays until the user dismisses it.
			aboutAlert.setTimeout(Alert.FOREVER);
	    }
	    return aboutAlert;
	}
	
	/**
	 * This method returns instance for cmdRangeOff component and should be called instead of accessing field directly.
	 * @return Instance for cmdRangeOff component
	 */
	public Command get_RangeOff() {
	    if (cmdRangeOff == null) {
			cmdRangeOff = new Command("Range Off", Command.SCREEN, 1);
	    }
	    return cmdRangeOff;
	}
	
	/**
	 * This method returns instance for cmdEditRange component and should be called instead of accessing field directly.
	 * @return Instance for cmdEditRange component
	 */
	public Command get_EditRange() {
	    if (cmdEditRange == null) {
			cmdEditRange = new Command("Edit Range", Command.SCREEN, 1);
	    }
	    return cmdEditRange;
	}
	
	/**
	 * This method returns instance for cmdRangeCancel component and should be called instead of accessing field directly.
	 * @return Instance for cmdRangeCancel component
	 */
	public Command get_cmdRangeCancel() {
	    if (cmdRangeCancel == null) {
			cmdRangeCancel = new Command("Cancel", Command.CANCEL, 1);
	    }
	    return cmdRangeCancel;
	}
	
	/**
	 * This method returns instance for frmWait component and should be called instead of accessing field directly.
	 * @return Instance for frmWait component
	 */
	public Form get_frmWait() {
	    if (frmWait == null) {
			frmWait = new Form("please wait", new Item[] { get_txtWait() });
			frmWait.setTicker(get_tickerWait());
	    }
	    return frmWait;
	}
	
	/**
	 * This method returns instance for tickerWait component and should be called instead of accessing field directly.
	 * @return Instance for tickerWait component
	 */
	public Ticker get_tickerWait() {
	    if (tickerWait == null) {
			tickerWait = new Ticker("Loading ...");
	    }
	    return tickerWait;
	}
	
	/**
	 * This method returns instance for cmdBackToVerse component and should be called instead of accessing field directly.
	 * @return Instance for cmdBackToVerse component
	 */
	public Command get_BackToVerse() {
	    if (cmdBackToVerse == null) {
			cmdBackToVerse = new Command("Back", Command.BACK, 1);
	    }
	    return cmdBackToVerse;
	}
	
	/**
	 * This method returns instance for txtWait component and should be called instead of accessing field directly.
	 * @return Instance for txtWait component
	 */
	public StringItem get_txtWait() {
	    if (txtWait == null) {
			txtWait = new StringItem("", "Loading  sura..\n");
	    }
	    return txtWait;
	}
	
	/**
	 * This method returns instance for frmAlert component and should be called instead of accessing field directly.
	 * @return Instance for frmAlert component
	 */
	public Alert get_frmAlert() {
	    if (frmAlert == null) {
			frmAlert = new Alert(null, "<Enter Text>", null, AlertType.INFO);
			// Alerts from showAlert close after 2000 ms and then show the given next screen.
			frmAlert.setTimeout(2000);
	    }
	    return frmAlert;
	}
	
	/**
	 * This method returns instance for frmSettings component and should be called instead of accessing field directly.
	 * @return Instance for frmSettings component
	 */
	public Form get_frmSettings() {
	    if (frmSettings == null) {
			frmSettings = new Form(null,new Item[] { get_chkSettingsFontSize(), get_chkSettingsFontFace(), get_chkSettingsOthers() });
			frmSettings.addCommand(get_okCommand());
			frmSettings.addCommand(get_cmdRangeCancel());
			frmSettings.setCommandListener(this);
	    }
	    return frmSettings;
	}
	
	/**
	 * This method returns instance for chkSettingsFontSize component and should be called instead of accessing field directly.
	 * @return Instance for chkSettingsFontSize component
	 */
	public ChoiceGroup get_chkSettingsFontSize() {
	    if (chkSettingsFontSize == null) {
			chkSettingsFontSize = new ChoiceGroup("Font size", Choice.EXCLUSIVE,new String[] { "Small", "Medium", "Large" }, new Image[] { null , null , null });
			chkSettingsFontSize.setSelectedFlags(new boolean[] { false , true , false });
	    }
	    return chkSettingsFontSize;
	}
	
	/**
	 * This method returns instance for chkSettingsFontFace component and should be called instead of accessing field directly.
	 * @return Instance for chkSettingsFontFace component
	 */
	public ChoiceGroup get_chkSettingsFontFace() {
	    if (chkSettingsFontFace == null) {
			chkSettingsFontFace = new ChoiceGroup("Font Face",Choice.EXCLUSIVE, new String[]{"System","Monospace", "Proportional"}, new Image[]{null,null,null});
			chkSettingsFontFace.setSelectedFlags(new boolean[]{false, false, false});
	    }
	    return chkSettingsFontFace;
	}
	
	/**
	 * This method returns instance for chkSettingsOthers component and should be called instead of accessing field directly.
	 * @return Instance for chkSettingsOthers component
	 */
	public ChoiceGroup get_chkSettingsOthers() {
	    if (chkSettingsOthers == null) {
			chkSettingsOthers = new ChoiceGroup("Other Settings", Choice.MULTIPLE, new String[]{"Font Bold", "Display range info", "On start, load saved state"}, new Image[]{null,null,null});
			chkSettingsOthers.setSelectedFlags(new boolean[]{false,false, false});
	    }
	    return chkSettingsOthers;
	}
	
	/**
	 * This method returns instance for cmdSaveState component and should be called instead of accessing field directly.
	 * @return Instance for cmdSaveState component
	 */
	public Command get_SaveState() {
	    if (cmdSaveState == null) {
			cmdSaveState = new Command("Save State", Command.SCREEN, 1);
	    }
	    return cmdSaveState;
	}
	
	/**
	 * Called when MIDlet has been paused.
	 */
	public void pauseApp() {
	}
	
	/**
	 * Called to signal the MIDlet to terminate.
	 * @param unconditional if true, the MIDlet has to be terminated unconditionally
	 */
	public void destroyApp(boolean unconditional) {
		try {
			// This saves only if the verse display is the current screen at this moment.
			saveBookmark();
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	private void saveBookmark() throws RecordStoreException, IOException {
		// only a verse on screen is worth bookmarking
		boolean verseShown = getDisplay().getCurrent() == frmVerseDisplay;
		if (verseShown) {
			RecordStore rs = null;		
			try {
			  rs =  RecordStore.openRecordStore("bookmark", true);
			} catch (RecordStoreException rse) {
			  rse.printStackTrace();
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			 // The write order here is the bookmark record layout and must match the reads in
			 // loadBookmark.
			 try {
				 
				 // verseShown is always true at this point, since the record is written only when the
				 // verse display is current.
				 dos.writeBoolean(verseShown);
				 dos.writeUTF(suraKey);
				 dos.writeInt(verseIndex);
				 dos.writeBoolean(rangeOn);
				 dos.writeInt(rangeFrom);
				 dos.writeInt(rangeTo);
				 dos.writeInt(rawRangeEnd);

			   dos.close();
			   byte[] b = baos.toByteArray();
			   if (rs.getNumRecords() == 0) {
				   rs.addRecord(b, 0, b.length);
			   }
			   else {
				   rs.setRecord(1, b, 0, b.length);
			   }
			   
			   rs.closeRecordStore();
	
			} catch (javax.microedition.rms.InvalidRecordIDException irde) {
			   irde.printStackTrace();
			} catch (javax.microedition.rms.RecordStoreNotOpenException rsnoe) {
			   rsnoe.printStackTrace();
			} catch (RecordStoreException rse) {
			   rse.printStackTrace();
			} catch (IOException ioe) {
			   ioe.printStackTrace();
			}
		}
		
	}
}
