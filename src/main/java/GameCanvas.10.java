import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends FullCanvas implements Runnable {
	private static long startTime;
	private static int[] keyBits = new int[2];
	public static int gold = 0;
	private static int frameTimer;
	private int tick;
	private static Image screenImage;
	public static final Font font;
	public static int displayMode;
	public static boolean needsRepaint;
	private Image backgroundImage2 = null;
	public static int counter;
	private static Image iconImage2;
	public static Fighter currentFighter;
	public static Fighter targetFighter;
	public static Image[] emoteSheets;
	private static int[] keyArray;
	public static Player hero;
	private static int dialogStep;
	private static boolean isEnding;
	private static String[] messageLines;//对话框信息
	private static String currentPayCode;
	private static String enteredCode;
	private static byte nextAction;
	private static byte maxSends;
	private static byte paidAmount;
	private static String[] detailLines;
	private static boolean smsSent;
	private static RecordStore recordStore;
	private static short[] partyConfig;
	public static short[] alertCodes;
	private static int savedScore;
	private static int savedX;
	private static int lives;
	private static boolean paused;
	private static int heroX;
	private static int heroMaxHp;
	private static int[] heroStats;
	private static int heroAgility;
	private static String pendingText;

	private static void paintPrompt(Graphics g) {
	
	    if ( isEnding ) {
	    	// 先处理按键, 再绘制当前步骤
	    	switch ( dialogStep ) {
				case 2:
					// The dialog handles the key press before it draws, so a step changed here is
					// drawn in this same frame.
					if ( isKeyJustPressed( 262144 ) ) { 
						dialogStep = -1;
						isEnding = false;
						// When nextAction is 10, leaving the dialog always jumps to screen 7. That
						// holds whether the player cancels or the purchase succeeds.
						if ( nextAction == 10	){
							jump( 7 );						
						}
						break;
					}
	
					if ( isKeyJustPressed( 196640 ) ) {
						dialogStep = 0;
					}
	
					break;
				case -1:
					if ( isKeyJustPressed( 262144 ) ) { //取消
						isEnding = false;
						if ( nextAction == 10	){
							jump( 7 );						
						}
						break;
					}
	
					if ( isKeyJustPressed( 196640 ) ) {
						dialogStep = 0;
					}
	
					break;
				case 1:
					// 458784 equals 196640 | 262144, so either key closes the success or message
					// screen.
					if ( isKeyJustPressed( 458784 ) ) {
						isEnding  = false;
						if ( nextAction == 10	){
							jump( 7 );						
						} else {
							detailLines = null;
							jump( 4 );							
						}
					}
	
					break;
				case -2:
					if ( isKeyJustPressed( 458784 ) ) {
						dialogStep = -1;
						isEnding = false;
					}
	
					break;
				default:
					break;
			}

	        fillScreen(g, 0);
	        
			g.setColor( 0xFFFFFF );

			g.setFont( font );

			switch ( dialogStep ) {
			case 0:
			case 100:
				// The "free" wording needs maxSends above 0. With maxSends at 0 the paid wording
				// is always shown.
				if ( paidAmount >= maxSends && maxSends>0  ) {
					g.drawString( "请稍候", 64, 70, Graphics.HCENTER | Graphics.TOP );
				} else {
					g.drawString(  "发送中,请稍候", 64, 70, Graphics.HCENTER | Graphics.TOP );
				}
				// Step 0 moves to 100 so the "sending" text stays up without restarting; only code
				// outside this method moves it on to 1 or 2.
				dialogStep = 100;
				break;
			case 1:
				drawConfirmKeys( g );

				if ( paidAmount >= maxSends && maxSends>0 ) {
					g.drawString(  "免费获得成功", 64, 50, Graphics.HCENTER | Graphics.TOP );
				} else {
					g.drawString(  "购买成功", 64, 50, Graphics.HCENTER | Graphics.TOP );
				}
              
				g.setColor( 0xFF0000 );
				g.drawString( "请及时保存您的数", 64, 70, Graphics.HCENTER | Graphics.TOP );
				g.drawString(  "据,以免造成丢失", 64, 90, Graphics.HCENTER | Graphics.TOP );
				return;
			case 2:
				if ( paidAmount >= maxSends && maxSends>0 ) {
					g.drawString( "免费获得失败", 64, 50, Graphics.HCENTER | Graphics.TOP );
					g.drawString( "再次免费获得?", 64, 90, Graphics.HCENTER | Graphics.TOP );
				} else {
					g.drawString( "发送失败", 64, 50, Graphics.HCENTER | Graphics.TOP );
					g.drawString( "再次发送?", 64, 90, Graphics.HCENTER | Graphics.TOP );
				}

				
				drawConfirmKeys( g );
				
				return;
			case -1:
				if ( paidAmount >= maxSends && maxSends>0 ) {
					g.drawString( "资费说明:本次", 64, 50, Graphics.HCENTER | Graphics.TOP );
					g.drawString( "购买免费", 64, 70, Graphics.HCENTER | Graphics.TOP );
					g.drawString( "现在获得?", 64, 110, Graphics.HCENTER | Graphics.TOP );
					drawConfirmKeys( g );
				} else {
					int price = 1;
					// The price is 2 only when enteredCode matches currentPayCode, otherwise 1.
					// enteredCode must not be null when step -1 is drawn.
					if ( enteredCode.equals(currentPayCode) ) {
						price = 2;
					}
					g.drawString( "资费说明:本次", 64, 50, Graphics.HCENTER | Graphics.TOP );
					g.drawString(  "购买信息费" + price + "元." , 64, 70, Graphics.HCENTER | Graphics.TOP );
					drawConfirmKeys( g );
					g.setColor( 0xFF0000 );	
					g.drawString( "需发送1条短信", 64, 90, Graphics.HCENTER | Graphics.TOP );
					g.drawString(  price + "元/条" + "(不含信息费)" , 64, 110, Graphics.HCENTER | Graphics.TOP );

				}
		
				return;
			case -2:
				drawConfirmKeys( g );

				for (int i = 0; i < messageLines.length; ++i ) {
					// This centers the lines around y 70 with 30 pixels between them. Three lines
					// land at 40, 70 and 100; four land at 10, 40, 70 and 100.
					g.drawString( messageLines[i], 64, 70 - ( messageLines.length >> 1 ) * 30 + i * 30, Graphics.HCENTER | Graphics.TOP );
				}
				return;
			default:
				break;
			}

			return;
		}
	    drawItemMenu(g);
	}
	
	private synchronized boolean sendSms( String phone, String text ) {
		smsSent = false;

		MessageConnection msgConn = null;

		try {
			msgConn = (MessageConnection)Connector.open("sms://" + phone);

			TextMessage msg = (TextMessage)msgConn.newMessage( "text" );
			msg.setPayloadText( text );
			// smsSent becomes true before send(), so it records that a send was tried even if
			// send() then throws.
			smsSent = !smsSent;
			msgConn.send( msg );
			int c = msgConn.numberOfSegments( msg );
			// A message that reports zero segments counts as not sent.
			if ( c == 0 ) {
				return false;
			}
			return true;
		} catch ( Exception e ) {
			return false;
		} finally {
			// The connection is closed on every path, and any error from close() is ignored.
			try {
				if ( msgConn != null ) {
					msgConn.close();
					msgConn = null;
				}
			} catch ( Exception e ) {
				;
			}
		}
	}

	private static boolean hasRecords( final String fileName ) {
		try {
			// Opening with create set to true makes an empty store when none exists, and that
			// reports false.
			recordStore = RecordStore.openRecordStore( fileName, true );
			
			if ( recordStore.getNumRecords() < 1 ) {
				return false;
			}
	
			return true;
		} catch ( Exception e ) {
			return false;
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch ( Exception e ) {
				;
			}
		}
	}

	/**
	 * This always returns true. Read errors are printed and whatever was already loaded stays.
	 */
	public static boolean loadStore( String fileName ) {
		try {
			recordStore = RecordStore.openRecordStore( fileName, true );
					
			if ( recordStore.getNumRecords() < 1 ) {
				if ( fileName.equals( "KeyValue_hytx" ) ) {
					copySlots(); 
				}
			} else {
				if ( fileName.equals( "KeyValue_hytx" ) ) {
					int size = recordStore.getRecordSize( 1 );
					if (  size != 0 ) {
						byte[] buf = recordStore.getRecord( 1 );
						try {
							ByteArrayInputStream bais = new ByteArrayInputStream( buf );
							DataInputStream dis = new DataInputStream( bais );
							// keyArray must already hold at least 12 ints.
							for ( int i = 0; i < 12; ++i ) {
								keyArray[ i ] = dis.readInt();
							}
							dis.close();
							bais.close();
							
						} catch ( IOException e ) {
							e.printStackTrace();
						}
					}
				} else if ( fileName.equals( "Loader_hytx" ) ) {
					int size = recordStore.getRecordSize( 1 );
					if (  size != 0 ) {
						byte[] buf = recordStore.getRecord( 1 );
						
						loadStoryFlags(buf);
					}
				}  else if ( fileName.equals( "SMS_HYTX" ) ) {
					int size = recordStore.getRecordSize( 1 );
					if (  size != 0 ) {
						byte[] buf = recordStore.getRecord( 1 );
						
						loadData(buf);
					}
				} else if ( !fileName.equals( "SMS_STONE_HYTX" ) ) {
					// 每条记录对应一块存档数据
					for ( int vz = 1; vz < recordStore.getNumRecords() + 1; ++vz ) {
						// Record ids start at 1, so the loop runs from 1 through getNumRecords().
						// An empty record is skipped.
						int size = recordStore.getRecordSize( vz );
						if (  size != 0 ) {
							byte[] buf = recordStore.getRecord( vz );
							switch ( vz ) {
							case 1:
								loadShorts(buf);
								break;
							case 2:
								loadSlots(buf);
								break;
							case 3:
								loadBuffer(buf);
								break;
							case 4:
								loadEntries(buf);
								break;
							case 5:
								loadState(buf);
								break;
							case 6:
								loadPairs(buf);
								break;
							case 7:
								loadStages(buf);
								break;
							default:
								break;
							}
						}
					}
				} else {
					int size = recordStore.getRecordSize( 1 );
					if (  size != 0 ) {
						byte[] buf = recordStore.getRecord( 1 );
						loadSpriteData(buf);
					}
				}
			}

			recordStore.closeRecordStore();

			System.gc();

		} catch ( Exception e ) {
			e.printStackTrace();
		}

		return true;
	}
	
	private static void loadShorts(byte[] values ) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream( values );
			DataInputStream dis = new DataInputStream( bais );
			
			// A count of 0 or less leaves the previous partyConfig array in place.
			int count = dis.readInt();
			if ( count > 0 ) {
				partyConfig =  new short[count];

				for ( int i = 0; i < count; ++i ) {
					GameCanvas.partyConfig[i] = dis.readShort();
				}
			}
			
			dis.close();
			bais.close();
		} catch ( IOException ex ) {
			;
		}
	}

	private static byte[] buildItemData() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			int useCount = hero.countUsed();
			int realCount = Player.slotCount- useCount;
			if (hero.slots[3]==null) {
				realCount--;
			}
			if (hero.slots[2]==null) {
				realCount--;
			}
			if (hero.slots[1]==null) {
				realCount--;
			}
			if (hero.slots[0]==null) {
				realCount--;
			}
			// 每个物品写入三个short
			int count = realCount*3;
			dos.writeInt(count);
			for (int i = 0; i < Player.slotCount; i++) {
				if (hero.slots[i]!=null) {
					dos.writeShort(i);
					// With index under 1000 the value decodes back as category and index. Category
					// 2 and index 15 give 2015, and the result must fit in a short.
					dos.writeShort(hero.slots[i].getCategory()*1000+hero.slots[i].getIndex());
					dos.writeShort(hero.slots[i].getCount());
				}
			}
			
			return baos.toByteArray();	
		} catch (Exception e) {
			;
		}
		return null;
	}
	
	private static void loadSlots(byte[] values ) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream( values );
			DataInputStream dis = new DataInputStream( bais );
			
			for ( int i = 0; i < 9; ++i ) {
				// Nine shorts are read with no count, so alertCodes must hold at least 9 entries.
				GameCanvas.alertCodes[i] = dis.readShort();
			}

			dis.close();
			bais.close();
		} catch ( IOException ex ) {
			;
		}
	}

	
	private static byte[] buildCounters()  {
		byte[] buf=null;
		ByteArrayOutputStream baos = null;
		try {
		
			baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// No length prefix is written, so a reader must already know how many ids there are.
			for (int i = 0; i < hero.eventIds.length; i++) {
				dos.writeShort(hero.eventIds[i]);
			}
	
		} catch (IOException ex) {
			;
		}
		buf = baos.toByteArray();
		return buf;
	}

	private static void loadBuffer(byte[] values ) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream( values );
			DataInputStream dis = new DataInputStream( bais );
			int count = dis.readInt();
			// itemCount is set even when count is 0. The id array and capacity change only for a
			// positive count.
			hero.itemCount = count;
			if ( count > 0 ) {
				hero.itemCapacity = count;
				hero.itemIds =  new short[count];

				for ( int i = 0; i < count; ++i ) {
					hero.itemIds[i] = dis.readShort();
				}
			}
			
			dis.close();
			bais.close();
		} catch ( IOException ex ) {
			ex.printStackTrace();
		}
	}

	private static byte[] buildBuffer() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			
			// The header is the capacity, not itemCount, so after loading both fields equal this
			// value.
			int count = hero.itemCapacity;
			dos.writeInt(count);
			for (int i = 0; i < count; i++) {
				dos.writeShort(hero.itemIds[i]);
			}
			
			return baos.toByteArray();	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static void loadEntries(byte[] values ) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream( values );
			DataInputStream dis = new DataInputStream( bais );
			int count = dis.readInt();
			hero.questCount = count;
			if ( count > 0 ) {
				hero.questCapacity = count;
				// The layout read here must match buildEntries field for field. A quest with no
				// goals or rewards keeps its arrays null.
				hero.quests =  new Quest[count];
				int record_i = 0;
				for ( int i = 0; i < count; ++i ) {
					hero.quests[i] = new Quest();
					hero.quests[i].id = dis.readInt();
					hero.quests[i].type = dis.readInt();
					hero.quests[i].title = dis.readUTF();
					hero.quests[i].description = dis.readUTF();
					hero.quests[i].npcId = dis.readInt();

					hero.quests[i].finished = dis.readBoolean();

					int location = dis.readInt(); 
					hero.quests[i].goalCount = location;
					if ( location > 0 ) {
						hero.quests[i].goalTypes = new int[location];

						hero.quests[i].goalIds = new int[location];
						hero.quests[i].goalTargets = new int[location];
						hero.quests[i].goalProgress = new int[location];


						for ( int j = 0; j < location; ++j ) {
							hero.quests[i].goalTypes[j] = dis.readInt();
							hero.quests[i].goalIds[j] = dis.readInt();
							hero.quests[i].goalTargets[j] = dis.readInt();
							hero.quests[i].goalProgress[j] = dis.readInt();
						}
					}

					hero.quests[i].rewardExp = dis.readInt();
					hero.quests[i].rewardGold = dis.readInt();

					location = dis.readInt();
					hero.quests[i].rewardCount = location;
					if ( location > 0 ) {
						hero.quests[i].rewardItems = new int[location][3];
					}

					for ( int j = 0; j < location; ++j ) {
						hero.quests[i].rewardItems[j][0] = dis.readInt();
						hero.quests[i].rewardItems[j][1] = dis.readInt();
						hero.quests[i].rewardItems[j][2] = dis.readInt();
					}
				}
			}
			
			dis.close();
			bais.close();
		} catch ( IOException ex ) {
			ex.printStackTrace();
		}
	}

	private static byte[] buildEntries() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			
			// Every quest below questCapacity must be non-null.
			int c = hero.questCapacity;
			
			dos.writeInt(c);

			int record_i = 0;
			for (int i = 0; i < c; i++) {
				 
				dos.writeInt(hero.quests[i].id);

				dos.writeInt(hero.quests[i].type);

				dos.writeUTF(hero.quests[i].title);
				dos.writeUTF(hero.quests[i].description);
				dos.writeInt(hero.quests[i].npcId);
				dos.writeBoolean( hero.quests[i].finished );

				int count = hero.quests[i].goalCount;
				dos.writeInt(count);
				for (int j = 0; j < count; j++) {
					dos.writeInt(hero.quests[i].goalTypes[j]);
					dos.writeInt(hero.quests[i].goalIds[j]);
					dos.writeInt(hero.quests[i].goalTargets[j]);
					dos.writeInt(hero.quests[i].goalProgress[j]);

				}
				dos.writeInt(hero.quests[i].rewardExp);

				dos.writeInt(hero.quests[i].rewardGold);

				count = hero.quests[i].rewardCount;
				dos.writeInt(count);
				for (int j = 0; j < count; j++) {
					dos.writeInt(hero.quests[i].rewardItems[j][0]);
					dos.writeInt(hero.quests[i].rewardItems[j][1]);
					dos.writeInt(hero.quests[i].rewardItems[j][2]);
				}
				
				
			}
			
			return baos.toByteArray();	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	private static void loadState( byte[] data ) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream( data );
			DataInputStream dis = new DataInputStream( bais );

			GameCanvas.savedScore = dis.readInt();
			savedX = dis.readInt();
			GameCanvas.lives = dis.readInt();
			paused = dis.readBoolean();
			heroX = dis.readInt();
			heroMaxHp = dis.readInt();
			// Fields must be read in the order buildState writes them. heroStats 0 to 5 receive y,
			// mp, hp, level, attack and defense.
			heroStats[0] = dis.readInt();
			heroStats[1] = dis.readInt();
			heroStats[2] = dis.readInt();
			heroStats[3] = dis.readInt();
			heroStats[4] = dis.readInt();
			heroStats[5] = dis.readInt();
			heroAgility = dis.readInt();
			gold = dis.readInt();
			Battle.busy = dis.readInt();
			Story.selected = dis.readInt();
			hero.stage = dis.readInt();
			// 存档中的计数值读出后不使用
			dis.readInt();
			for ( int i = 0; i < 17; ++i ) {
				Story.flags[i] = dis.readBoolean();
			}
			pendingText = dis.readUTF();
			// buildState writes "" for a null message, and this turns it back into null.
			if ( pendingText.equals( "" ) ) {
				pendingText = null;
			}

			dis.close();

			bais.close();

		} catch ( IOException ex ) {
			ex.printStackTrace();
		}
	}

		
	private static byte[] buildState( ) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeInt(GameCanvas.savedScore);
			dos.writeInt(savedX);
			dos.writeInt(GameCanvas.lives);
			dos.writeBoolean(GameCanvas.paused);
			dos.writeInt(((Actor) hero).x);
			dos.writeInt(hero.maxHp);
			dos.writeInt(((Actor) hero).y);
			dos.writeInt(hero.mp);
			dos.writeInt(((Actor) hero).hp);
			dos.writeInt(hero.level);
			dos.writeInt(hero.attack);
			dos.writeInt(hero.defense);
			dos.writeInt(hero.agility);
			
			dos.writeInt(gold);
			dos.writeInt(Battle.busy);
			dos.writeInt(Story.selected);
			dos.writeInt(hero.stage);
			dos.writeInt(GameCanvas.counter);
			for ( int i = 0; i < 17; ++i ) {
				dos.writeBoolean( Story.flags[i] );
			}
			
			if (hero.lastMessage!=null) {
				dos.writeUTF(hero.lastMessage);
			} else {
				dos.writeUTF("");
			}
			return baos.toByteArray();	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}
	
	private static void loadPairs(byte[] values ) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream( values );
			DataInputStream dis = new DataInputStream( bais );
			
			// No count is stored, so Player.pairs must have the same length when loading as when
			// saving.
			for ( int i = 0;i < Player.pairs.length; i++) {
				(Player.pairs[i])[0] = dis.readShort();
				(Player.pairs[i])[1] = dis.readShort();
			}
			
			dis.close();
			bais.close();
		} catch ( IOException ex ) {
			ex.printStackTrace();
		}
	}

	private static byte[] buildPairs() {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
	
			for (int i = 0;i<Player.pairs.length; i++) {
				dos.writeShort(Player.pairs[i][0]);
				dos.writeShort(Player.pairs[i][1]);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return baos.toByteArray();
	}
	
}
