/*
 * Submits the best stored score for each mission and difficulty to a remote server on a background
 * thread, while the main loop renders a translucent status screen. The thread reports progress
 * through pushMessage into a synchronized queue. onUpdate pops the next message when the current
 * one's three-second tick budget runs out, so each message is shown in order for that long. The
 * mode keeps running until the thread has ended and no message remains, and escape is ignored.
 * Each request is a form-encoded POST of the score fields plus an MD5 hash of those fields joined
 * with a constant.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.App;
import com.syvolor.odin.DeviceInfo;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.net.HttpConnection;
import com.syvolor.odin.security.DigestMD5;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.utils.Properties;
import com.syvolor.odin.utils.URLUTF8Encoder;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.Colors;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.missions.Mission;
import com.syvolor.tanks.missions.MissionManager;
import com.syvolor.tanks.world.cameras.Camera;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

//////////////////////////////////////////////////////////////////////
// SubmitHighScoreMode
//////////////////////////////////////////////////////////////////////
public final class SubmitHighScoreMode extends BaseMode
{
	private static final String SUBMIT_URL = "http://scores.example/TankRecon/submit_score2.php";
	
	/**
	 * Appended after the fields before hashing and never sent itself; it only affects the hash.
	 */
	private static final char[] SECRET = {'<', 's', 'e', 'c', 'r', 'e', 't', '>'};
	
	/**
	 * Number of update ticks each status message stays up: three seconds converted by
	 * Seconds2Ticks.
	 */
	private static final int MESSAGE_DURATION_TICKS = TankRecon.Seconds2Ticks(3.f);

	//////////////////////////////////////////////////////////////////////
	// SubmitHighScoreMode::Message
	//////////////////////////////////////////////////////////////////////
	private static class Message
	{
		String text;
		int duration;
	}
	
	// Controls
	private SpriteWindow m_wScreen;
	private TextWindow m_wMessage;
	
	// Thread which submits the highscores
	private SubmitThread m_SubmitThread;
	
	// Message queue for status messages
	private final Vector m_vecMessages = new Vector();
	
	// Current message on message queue
	private Message m_CurMessage;

	//////////////////////////////////////////////////////////////////////
	// SubmitHighScoreMode::SubmitHighScoreMode
	//////////////////////////////////////////////////////////////////////
	public SubmitHighScoreMode(final TankRecon theGame)
	{
		super(theGame, "SubmitHighScoreMode", 0);
	}
	
	//////////////////////////////////////////////////////////////////////
	// SubmitHighScoreMode::pushMessage
	//////////////////////////////////////////////////////////////////////
	private void pushMessage(final String text)
	{
		// Null or empty text is dropped so it never takes a display slot.
		if((text != null) && (text.length() > 0))
		{
			synchronized(m_vecMessages)
			{
				final Message msg = new Message();
				msg.text = text;
				msg.duration = MESSAGE_DURATION_TICKS;
				m_vecMessages.addElement(msg);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	// SubmitHighScoreMode::popMessage
	//////////////////////////////////////////////////////////////////////
	private Message popMessage()
	{
		synchronized(m_vecMessages)
		{
			Message message;
			if(!m_vecMessages.isEmpty())
			{
				message = (Message)m_vecMessages.elementAt(0);
				// The text window is updated as the message is popped, so the caller only keeps
				// the returned object to count down its duration.
				setMessage(message.text);
				m_vecMessages.removeElementAt(0);
			}
			else
				message = null;
			return message;
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// SubmitHighScoreMode::setMessage
	//////////////////////////////////////////////////////////////////////
	private void setMessage(final String message)
	{
		m_wMessage.setText(message);
		// Lines wrap at half the screen width before centering, so long server replies stay in the
		// middle.
		m_wMessage.setLineBreak(m_wScreen.getSize().x >> 1);
		m_wMessage.centerTo(m_wScreen);
	}
	
	//////////////////////////////////////////////////////////////////////
	// SubmitHighScoreMode::onStart
	//////////////////////////////////////////////////////////////////////
	protected void onStart() throws InterruptedException, FileNotFoundException
	{
		super.onStart();

		final UI ui = m_Game.getUI();
		
		// Create font
		final Font fontMessage = m_Game.getFont("ethnocentric20");
		
		// Add high score screen
		m_wScreen = new SpriteWindow("HighscoreScreen", 0);
		m_wScreen.setColor(0, 0, 0, 128);
		m_wScreen.setSize(ui.getSize());

		// Add message
		m_wMessage = new TextWindow(null, 0);
		m_wMessage.setFont(fontMessage);
		m_wScreen.addChild(m_wMessage);
		
		// Start submit thread
		m_SubmitThread = new SubmitThread();
		m_SubmitThread.start();
		
		// Add first message
		pushMessage("Submitting Top Scores...");
		
		m_Game.getUI().addChild(m_wScreen);
	}

	//////////////////////////////////////////////////////////////////////
	// SubmitHighScoreMode::onFinish
	//////////////////////////////////////////////////////////////////////
	protected void onFinish()
	{
		super.onFinish();
		m_SubmitThread = null;
		m_Game.getUI().removeChild(m_wScreen);
	}

	//////////////////////////////////////////////////////////////////////
	// SubmitHighScoreMode::onUpdate
	//////////////////////////////////////////////////////////////////////
	protected boolean onUpdate() throws InterruptedException
	{
		boolean running = true;
		final int tick = m_Game.getTick();
		
		try
		{
			// Create scene render job
			final GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
			final TanksSceneJob rJob = (TanksSceneJob)m_Game.allocSceneJob(1000);
			if(rJob != null)
			{
				final Camera camera = m_Game.getActiveCamera();
				final UI ui = m_Game.getUI();
	
				// Update camera
				camera.onUpdate(tick);
				
				// Update current message
				if((m_CurMessage == null) || (--m_CurMessage.duration <= 0))
				{
					m_CurMessage = popMessage();
				}
				
				rJob.enableSwapBuffers(true);
				rJob.pushCamera(camera);
				rJob.pushClearColor(Colors.BLACK4f);
				
				ui.onRender(rJob);
				
				gd.pushJob(rJob);
			}
		}
		catch(InterruptedException ex)
		{
			// The submit thread is interrupted and joined before rethrowing, so it has ended
			// before this mode unwinds.
			m_SubmitThread.interrupt();
			m_SubmitThread.join();
			throw ex;
		}
		
		// Ends only once the thread is done and the last message, such as "Scores submitted!", has
		// had its full display time.
		if(!m_SubmitThread.isAlive() && (m_CurMessage == null))
			running = false;

		return running;
	}

	//////////////////////////////////////////////////////////////////////
	// SubmitHighScoreMode::onEscape
	//////////////////////////////////////////////////////////////////////
	protected boolean onEscape()
	{
		// Don't allow backing out of this mode
		return true;
	}

	//////////////////////////////////////////////////////////////////////
	// SubmitHighScoreMode::SubmitThread
	//////////////////////////////////////////////////////////////////////
	private class SubmitThread extends Thread
	{
		/**
		 * Sends one score and returns true only for HTTP 200 with a reply not starting with
		 * "error"; every other outcome queues a message and returns false, which makes run stop.
		 */
		private boolean submitScore(final String name, final String mission, final int difficulty, final int score) throws UnsupportedEncodingException
		{
			final App app						= m_Game.getApp();
			final Properties config				= m_Game.getConfig();
			final DeviceInfo deviceInfo			= app.getDeviceInfo();
			final String os						= config.getProperty("platform.name");
			final String id						= deviceInfo.getDeviceID();
			final int ver						= config.getInteger("app.version.number");
			
			// A device ID is required to submit
			if(id == null)
			{
				pushMessage("Invalid Device ID!");
				return false;
			}
			
			// Hash the submitted values together with the secret
			final StringBuffer sb = new StringBuffer(512);
			sb.append(os);
			sb.append(id);
			sb.append(ver);
			sb.append(name);
			sb.append(mission);
			sb.append(difficulty);
			sb.append(score);
			sb.append(SECRET);
			
			final DigestMD5 md5 = new DigestMD5();
			md5.reset();
			md5.update(sb.toString().getBytes("UTF-8"));		
			
			final String hash = md5.digestString();
			
			// The buffer is reused for the form body; string fields are URL-encoded, while the
			// integer fields are plain digits.
			sb.delete(0, sb.length());
			sb.append("os=");
			sb.append(URLUTF8Encoder.encode(os));
			sb.append("&id=");
			sb.append(URLUTF8Encoder.encode(id));
			sb.append("&ver=");
			sb.append(ver);
			sb.append("&name=");
			sb.append(URLUTF8Encoder.encode(name));
			sb.append("&mission=");
			sb.append(URLUTF8Encoder.encode(mission));
			sb.append("&difficulty=");
			sb.append(difficulty);
			sb.append("&score=");
			sb.append(score);
			sb.append("&hash=");
			sb.append(URLUTF8Encoder.encode(hash));
				
			HttpConnection http = null;
			
			boolean success = false;
			try {
				http = app.getNetDevice().openHttpConnection(SUBMIT_URL);
				http.setDoOutput(true);
				http.setRequestMethod("POST");
				http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				http.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");

				final OutputStream out = http.getOutputStream();
				out.write(sb.toString().getBytes("UTF-8"));
				out.flush();
				
				final int rc = http.getResponseCode(); // rc = response code
				switch(rc)
				{
				case 200:
					final String reply = http.getResponseMessage();
					if(reply != null)
					{
						pushMessage(reply);
						// Any 200 reply is shown to the player; one beginning with "error" counts
						// as failure.
						success = !reply.startsWith("error");
					}
					else
					{
						pushMessage("No response from server. Try later.");
					}
					break;
				case 404:
					pushMessage("Server down. Try later.");
					break;
				default:
					pushMessage("HTTP error ( "+rc+")");
					
				}
			} catch(IOException ex) {
				// Connection and write failures end up here; success stays false.
				ex.printStackTrace();
				pushMessage("Failed to connect!");
			} finally {
				if(http != null)
				{
					try {
						// Disconnect runs on every path, and its exceptions are ignored so they
						// cannot replace the result.
						http.disconnect();	
					}catch(Exception ex2) {
						
					}
				}
			}
						
			return success;
		}
		
		public void run()
		{
			try
			{
				final MissionManager missionManager	= m_Game.getMissionManager();
				final HighScoreData scoreData		= m_Game.getHighScoreData();
				final int numMissions				= missionManager.getNumMissions();
				for(int missionIndex=0; missionIndex<numMissions; ++missionIndex)
				{
					// Get mission
					Mission mission		= missionManager.getMissionByIndex(missionIndex);
					String missionID	= mission.getName();
					HighScoreData.MissionRecord missionRec = scoreData.findMission(missionID);
					
					for(int difficulty=0; difficulty<missionRec.difficulties.length; ++difficulty)
					{
						HighScoreData.DifficultyRecord difficultyRec = missionRec.difficulties[difficulty];
						
						// Index 0 holds the score submitted for each difficulty; a null name marks
						// an empty record, which is skipped.
						HighScoreData.ScoreRecord scoreRec = difficultyRec.scores[0];
						if(scoreRec.name != null)
						{
							// Submit the score, stop on failure
							if(!submitScore(scoreRec.name, missionID, difficulty, scoreRec.score))
								return;
							
							// Missions without difficulties stop after the first difficulty that
							// had a score.
							if(!mission.isFlagEnabled(Mission.FLAG_USES_DIFFICULTIES))
								break;						
						}
					}
				}
			}
			catch(UnsupportedEncodingException ex)
			{
				ex.printStackTrace();
			}
			
			// Reached after every mission is sent or after an encoding exception, but not after a
			// failed submit, which returns early.
			pushMessage("Scores submitted!");
		}		
	}
	
}
