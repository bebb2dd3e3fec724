/*
 * Collects one frame of 3D scene drawing requests and then replays them with OpenGL ES in a fixed
 * order. Game code calls acquire() to reset the per-frame state, then calls the push* and enable*
 * methods. These copy matrices, colors and vertex data into pooled job objects and bounded arrays.
 * render() then sets up projection, lighting, fog and the viewport. It draws world meshes,
 * entities, sky, alpha geometry, effects, radar and UI sprites, optionally reads the frame back
 * into a buffer or texture, and calls release() last.
 */
package com.syvolor.tanks.graphics;

import com.syvolor.odin.Canvas;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.SpriteBatch;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.utils.Allocator;
import com.syvolor.odin.utils.DirectBuffer;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.jobs.ExplodeJob;
import com.syvolor.tanks.graphics.jobs.ModelJob;
import com.syvolor.tanks.graphics.jobs.PEmitterJob;
import com.syvolor.tanks.graphics.jobs.RadarJob;
import com.syvolor.tanks.graphics.jobs.ShadowPlanarJob;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.cameras.Camera;
import com.syvolor.tanks.world.entities.Exploding;
import com.syvolor.tanks.world.entities.Player;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Every job object is allocated once in the constructor and reused each frame, so pushing work
 * does no allocation. Each job list is a fixed array plus a count that acquire() sets back to
 * zero.
 */
public class TanksSceneJob extends SceneJob
{	
    /**
     * Of these public light and material constants, render code here only reads
     * GL_MATERIAL_DIFFUSE, to restore the diffuse material after alpha models.
     */
    public static final float GL_MATERIAL_SHININESS = 96.0f;
    public static final float[] GL_LIGHT0_AMBIENT = {
    	0.0f,0.0f,0.0f,1.0f };
    public static final float[] GL_LIGHT0_DIFFUSE = {
    	1.0f,1.0f,1.0f,1.0f };   
    public static final float[] GL_LIGHT_MODEL_AMBIENT = {
    	0.4f,0.4f,0.4f,1.0f };
    public static final float[] GL_MATERIAL_AMBIENT = {
    	1.0f,1.0f,1.0f,1.0f };
    public static final float[] GL_MATERIAL_DIFFUSE = {
    	1.0f,1.0f,1.0f,1.0f };
    public static final float[] GL_MATERIAL_SPECULAR = {
    	1.0f,1.0f,1.0f,1.0f };
	
	/**
	 * Static, so one value is shared by every instance; it sets the grey level of the color used
	 * for mesh type 0 when the skybox pass runs.
	 */
	public static float SkyBrightness = 1.0f;
	/**
	 * Public and set only by pushCamera; acquire() does not clear it, so it keeps the last pushed
	 * camera between frames.
	 */
	public Camera m_Camera;
	
	private static final int WORLD_NUM_SPRITE_BATCHES = 4;
	private static final int WORLD_SPRITE_BATCH_CAPACITY = 20;

	/**
	 * Size of the shared ModelJob pool used by shadow blobs, models, towers and alpha models
	 * together, so their combined count per frame is at most 100.
	 */
	private static final int TOTAL_MODEL_JOBS = 100;
	private static final int UI_NUM_SPRITE_BATCHES = 50;
	private static final int UI_SPRITE_BATCH_CAPACITY = 25;
	
	private static final int MAX_MESHES = 50;
	private static final int MAX_SHADOW_BLOB_JOBS = 100;
	private static final int MAX_SHADOW_PLANAR_JOBS = 50;
	private static final int MAX_EXPLODING_JOBS = 5;
	private static final int MAX_MODEL_JOBS = 100;
	private static final int MAX_ALPHA_MODEL_JOBS = 100;
	private static final int MAX_PEMITTER_JOBS = 8;
	private static final int MAX_DBGBOX_JOBS = 100;
	private static final int MAX_LINE_CAPACITY = 50;
	/**
	 * Number of quads the shared index buffer covers; a particle emitter with more quads than this
	 * would index past the buffer.
	 */
	private static final int INDEXBUFFER_SIZE = 100;
	
	/**
	 * Static and built by the first constructor call, then shared by all instances; only
	 * renderPEmitter reads it.
	 */
	private static ShortBuffer IndexBuffer = null;
	
	/**
	 * Used as the red, green and blue of the color set before the opaque world mesh passes; like
	 * the clear color and ambient, it is not reset by acquire().
	 */
	private float m_fWorldBrightness;
	private boolean m_bClearColor;	
	private float[] m_vClearColor;
	private float[] m_mProj;
	private float[] m_mView;
	private int[] m_Viewport;
   
	/**
	 * Integer 0 or 1 rather than boolean, because the render passes pass it straight to
	 * gd.enableState as the on or off value.
	 */
	private int m_Fog;
	private float[] m_vFogColor;
	private float m_fFogStart;
	private float m_fFogEnd;
	
	/**
	 * Sun direction with four components; the same array feeds the light position, the blob shadow
	 * offset and the planar shadow matrix.
	 */
	private float[] m_vDirSun0;
	private float[] m_vSceneAmbient;
	
	/**
	 * Plane coefficients (a,b,c,d) for a*x+b*y+c*z+d = 0; the default (0,0,1,-0.02) is the plane z
	 * = 0.02.
	 */
	private float[] m_vShadowPlane;
	/**
	 * Scratch 4x4 matrix, rebuilt every time renderShadowPlanar runs and not read anywhere else.
	 */
	private float[] m_mShadow;
	
	private Texture2D		m_TerrainDetailTexture;
	/**
	 * When set, render copies the finished frame into this texture after the UI is drawn.
	 */
	private Texture2D		m_SceneToTexture;
	/**
	 * When set, render reads the viewport pixels into this buffer as RGBA bytes.
	 */
	private ByteBuffer		m_ScreenShotBuffer;
	
	private boolean m_bClearDepth;
	private boolean m_bSkybox;
	private boolean m_bWorldMeshes;
	private boolean m_bWorldAlphaMeshes;
	private boolean m_bEntities;
	private int m_EntityLighting;
	private int m_ShadowDetail;
	private boolean m_bEffects;
	private boolean m_bRadar;
	private boolean m_bSwapBuffers;
	
	/**
	 * Index of the next unused ModelJob in m_FreeModelJobs; reset to 0 in acquire() so the same
	 * objects are handed out again next frame.
	 */
	private int m_NextFreeModelJob;
	private ModelJob[] m_FreeModelJobs;

	private int m_NumMeshes;
	private int m_NumShadowBlobs;
	private int m_NumShadowPlanars;
	private int m_NumExploding;
	private int m_NumModels;
	private int m_NumAlphaModels;
	private int m_NumPEmitters;
	
	/**
	 * These arrays hold references; m_ShadowBlobs, m_Models and m_AlphaModels point into the
	 * m_FreeModelJobs pool, while the planar, exploding and emitter arrays own their preallocated
	 * jobs.
	 */
	private Mesh[] m_Meshes;
	private ModelJob[] m_ShadowBlobs;
	private ShadowPlanarJob[] m_ShadowPlanars;
	private ExplodeJob[] m_Exploding;
	private ModelJob[] m_Models;
	private ModelJob[] m_AlphaModels;
	private PEmitterJob[] m_PEmitters;
	
	private TankRecon m_Game;
	
	private GraphicsDevice m_GraphicsDevice;
	private SpriteBatch m_WorldSprites;
	private SpriteBatch m_UISprites;
	
	/**
	 * Line vertex data, written sequentially by pushLine and rewound only in renderLines.
	 */
	private FloatBuffer m_LinesVB;
	/**
	 * Line colors, four bytes per vertex, filled in step with m_LinesVB.
	 */
	private ByteBuffer	m_LinesCB;
    private int m_NumLines;
		
	private RadarJob m_Radar;
	
	/**
	 * Sets up every array and job object up front; the per-frame flags and counts are left for
	 * acquire() to set.
	 */
	public TanksSceneJob(TankRecon game,Allocator owner)
	{
		super(owner);
		
		m_vClearColor = new float[4];
		m_mProj = new float[16];
		m_mView = new float[16];
		m_Viewport = new int[4];
		
		m_vFogColor = new float[4];		
		m_vDirSun0 = new float[4];
		// Default scene ambient; pushSceneAmbient overwrites it in place, and acquire() does not
		// restore this value.
		m_vSceneAmbient = new float[]{0.2f,0.2f,0.2f,1.0f }; 
		
		// The planar shadow plane is fixed here and has no setter.
		m_vShadowPlane = new float[]{0.0f,0.0f,1.0f,-0.02f };
		m_mShadow = new float[16];
		
		m_TerrainDetailTexture = null;
		m_SceneToTexture = null;
		m_ScreenShotBuffer = null;		
		
		// m_FreeModelJobs is filled with new ModelJob objects below, while m_ShadowBlobs, m_Models
		// and m_AlphaModels stay empty until push calls store pool entries in them.
		m_FreeModelJobs = new ModelJob[TOTAL_MODEL_JOBS];
		m_NextFreeModelJob = 0;
		
		m_Meshes = new Mesh[MAX_MESHES];		
		m_ShadowBlobs = new ModelJob[MAX_SHADOW_BLOB_JOBS];		
		m_ShadowPlanars = new ShadowPlanarJob[MAX_SHADOW_PLANAR_JOBS];		
		m_Exploding = new ExplodeJob[MAX_EXPLODING_JOBS];		
		m_Models = new ModelJob[MAX_MODEL_JOBS];
		m_AlphaModels = new ModelJob[MAX_ALPHA_MODEL_JOBS];
		m_PEmitters = new PEmitterJob[MAX_PEMITTER_JOBS]; 
		
		m_Game = game;
		m_GraphicsDevice = game.getApp().getGraphicsDevice();
		
		// Only the first instance builds the static index buffer; later instances reuse it.
		if (IndexBuffer==null) {
			IndexBuffer = CreateIndexBuffer();
		}
		// The pool and the owned job arrays are filled now so that push methods only overwrite
		// fields and never construct objects.
		for (int i=0; i<m_FreeModelJobs.length; i++) {
			m_FreeModelJobs[i] = new ModelJob();			
		}
		for (int i=0; i<m_ShadowPlanars.length; i++) {
			m_ShadowPlanars[i] = new ShadowPlanarJob();			
		}
		for (int i=0; i<m_Exploding.length; i++) {
			m_Exploding[i] = new ExplodeJob();			
		}
		for (int i=0; i<m_PEmitters.length; i++) {
			m_PEmitters[i] = new PEmitterJob();
		}
		
		// World sprites are drawn in the effects pass with the 3D matrices; UI sprites use the
		// second orthographic projection at the end of render.
		m_WorldSprites = new SpriteBatch(WORLD_NUM_SPRITE_BATCHES,WORLD_SPRITE_BATCH_CAPACITY);		
		m_UISprites = new SpriteBatch(UI_NUM_SPRITE_BATCHES,UI_SPRITE_BATCH_CAPACITY);
     
	    // two vertices of three floats per line
	    m_LinesVB = DirectBuffer.allocateBuffer(MAX_LINE_CAPACITY*2*3*4).asFloatBuffer();
	    ((Buffer) m_LinesVB).rewind();
	    // 50 lines, two vertices each, four color bytes per vertex: 400 bytes, matching the 4 x
	    // GL_UNSIGNED_BYTE color pointer in renderLines.
	    m_LinesCB = DirectBuffer.allocateBuffer(MAX_LINE_CAPACITY*4*2);
	    ((Buffer) m_LinesCB).rewind();
	    m_NumLines = 0;
	        
	    m_Radar = new RadarJob();
	}
	
	// shared quad index buffer: two triangles per quad
	private static ShortBuffer CreateIndexBuffer() {
		// 100 quads of six shorts each is 600 shorts, or 1200 bytes. Quad i references vertices 4i
		// to 4i+3 as triangles (4i,4i+1,4i+2) and (4i,4i+2,4i+3); for i = 1 that is 4,5,6,4,6,7.
		ShortBuffer ib = DirectBuffer.allocateBuffer(INDEXBUFFER_SIZE*12).asShortBuffer();
		short base=0;
		for (int i=0; i<INDEXBUFFER_SIZE; i++) {
			ib.put((short)(base+0));
			ib.put((short)(base+1));
			ib.put((short)(base+2));
			ib.put((short)(base+0));
			ib.put((short)(base+2));
			ib.put((short)(base+3));
			base += 4;
		}
		((Buffer) ib).rewind();
		return ib;
	}
	
	/**
	 * Starts a frame. The viewport goes back to the full canvas, and every pass flag goes off
	 * except depth clearing. Fog, the terrain detail texture and the read-back targets are
	 * dropped, and every job count returns to zero. Clear color, ambient, brightness, fog color
	 * and camera keep their old values, so a pass that needs them must push them again or rely on
	 * the last frame.
	 */
	@Override
	public void acquire() {
		super.acquire();
		setViewport(m_GraphicsDevice.getApp().getCanvas());
		m_bClearColor = false;
		m_bClearDepth = true;
		m_bSwapBuffers = false;
		m_bSkybox = false;
		m_bWorldMeshes = false;
		m_bWorldAlphaMeshes = false;
		m_bEntities = false;
		m_EntityLighting = 0;
		m_ShadowDetail = 0;
		m_bEffects = false;
		m_bRadar = false;
		
		// Fog must be pushed again each frame; without pushFog the fog state is turned off in
		// every pass.
		m_Fog = 0;
		m_TerrainDetailTexture = null;
		m_SceneToTexture = null;
		m_ScreenShotBuffer = null;
		m_NextFreeModelJob = 0;
		
		m_NumMeshes = 0;
		m_NumShadowBlobs = 0;
		m_NumShadowPlanars = 0;
		m_NumExploding = 0;
		m_NumModels = 0;
		m_NumAlphaModels = 0;
		m_NumPEmitters = 0;		
		m_NumLines = 0;				
	}
	
    /**
     * Hands out pool entries in order and returns null once all 100 are used. Callers other than
     * pushTower then drop the request silently.
     */
    public ModelJob allocModelJob() {
    	if (m_NextFreeModelJob<m_FreeModelJobs.length) 
    		return m_FreeModelJobs[m_NextFreeModelJob++];
    	return null;
    }

    /**
     * Full canvas from the origin; render uses these four values for glViewport, both orthographic
     * projections and the read-backs.
     */
    public void setViewport(Canvas canvas) {
    	m_Viewport[0] = 0;
    	m_Viewport[1] = 0;
    	m_Viewport[2] = canvas.getWidth();
    	m_Viewport[3] = canvas.getHeight();
    }
    /**
     * Sets an explicit sub-rectangle in window coordinates: x, y, width, height.
     */
    public void setViewport(int x,int y,int w,int h) {
    	m_Viewport[0] = x;
    	m_Viewport[1] = y;
    	m_Viewport[2] = w;
    	m_Viewport[3] = h;
    }

  	/**
  	 * Copies four components and turns on color clearing for this frame; the flag goes back to
  	 * false on the next acquire().
  	 */
  	public void pushClearColor(float[] vColor) {
		System.arraycopy(vColor, 0, m_vClearColor, 0, 4);
		m_bClearColor = true;
	}
	public void pushClearColor(float r,float g,float b,float a) {
		m_vClearColor[0] = r;
		m_vClearColor[1] = g;
		m_vClearColor[2] = b;
		m_vClearColor[3] = a;
		m_bClearColor = true;
	}
	
    /**
     * Copied into the array that render passes to GL_LIGHT_MODEL_AMBIENT; the value persists
     * across frames.
     */
    public void pushSceneAmbient(float[] vAmbient) {
    	System.arraycopy(vAmbient, 0, m_vSceneAmbient, 0, 4);
    }
    /**
     * Linear fog from fStart to fEnd; render sets the GL fog parameters only when this was called
     * since the last acquire().
     */
    public void pushFog(float[] vColor,float fStart,float fEnd) {
    	m_Fog = 1;
    	System.arraycopy(vColor, 0, m_vFogColor, 0, 4);
    	m_fFogStart = fStart;
    	m_fFogEnd = fEnd;
    }
    
    public void pushWorldBrightness(float fValue) {
    	m_fWorldBrightness = fValue;
    }
    
    public void pushTerrainDetailTexture(Texture2D texture) {
    	m_TerrainDetailTexture = texture;
    }
    /**
     * Only one target per frame: a second call before acquire() clears the field throws a
     * RuntimeException.
     */
    public void pushSceneToTexture(Texture2D texture) {
    	if (m_SceneToTexture!=null) {
    		throw new RuntimeException("RenderJob.pushSceneToTexture: texture already set");
    	}
    	m_SceneToTexture = texture;
    }
    
    /**
     * The buffer must hold width*height*4 bytes of the viewport; for 800x480 that is 1,536,000
     * bytes.
     */
    public void pushScreenShotBuffer(ByteBuffer buffer) {
    	if (m_ScreenShotBuffer!=null) {
    		throw new RuntimeException("RenderJob.pushScreenShotBuffer: already set");
    	}
    	m_ScreenShotBuffer = buffer;
    }

    /**
     * The matrices are copied, so moving the camera after this call does not change the frame
     * already being built.
     */
    public void pushCamera(Camera camera) {
    	m_Camera = camera;
		System.arraycopy(m_Camera.getProjMatrix().e, 0, m_mProj, 0, 16);
		System.arraycopy(m_Camera.getViewMatrix().e, 0, m_mView, 0, 16);	
    }

    /**
     * All four components are copied and then MathUtils.Normalize3f is applied from offset 0. The
     * fourth component goes unchanged into the GL_LIGHT0 position, where 0 gives a directional
     * light.
     */
    public void pushSunDir(float[] vDir0) {
    	System.arraycopy(vDir0, 0, m_vDirSun0, 0, 4);
    	MathUtils.Normalize3f(m_vDirSun0,0);
    }

	public void pushMesh(Mesh mesh) {
		if (m_NumMeshes<MAX_MESHES) {
			m_Meshes[m_NumMeshes++] = mesh;
		}
	}
	
	/**
	 * Uses the model's shadow mesh set; only its first mesh is drawn, by renderShadowBlobs.
	 */
	public void pushShadowBlob(Model model,float[] mLocal) {
		ModelJob job = allocModelJob();
		if (job!=null) {
			m_ShadowBlobs[m_NumShadowBlobs++] = job;
			job.model = model;
			job.meshSet = model.shadow;
			System.arraycopy(mLocal, 0, job.mLocal, 0, 16);
		}
	}
	
	/**
	 * Bounded by MAX_SHADOW_PLANAR_JOBS; extra requests are ignored. The mesh is drawn flattened
	 * onto m_vShadowPlane.
	 */
	public void pushShadowPlanar(Model model,Model.Mesh mesh,float[] mLocal) {
		if (m_NumShadowPlanars<MAX_SHADOW_PLANAR_JOBS) {
			ShadowPlanarJob job = m_ShadowPlanars[m_NumShadowPlanars++];
			job.model = model;
			job.mesh = mesh;
			System.arraycopy(mLocal, 0, job.mLocal, 0, 16);			
		}
	}

	/**
	 * Track scroll and wheel angle are stored only here; renderModels reads them for meshes
	 * flagged 2, 4 and 0x200.
	 */
	public void pushTank(Model model,int lod,float fTrackCoords,float fWheelsRot,float[] mLocal) {
		ModelJob job = allocModelJob();
		if (job!=null) {
			m_Models[m_NumModels++] = job;
			job.model = model;
			job.meshSet = model.lods[lod];
			job.fTrackCoords = fTrackCoords;
			job.fWheelsRot = fWheelsRot;
			System.arraycopy(mLocal, 0, job.mLocal, 0, 16);
		}
	}
	
	/**
	 * Unlike the other model pushes, running out of pooled jobs throws instead of dropping the
	 * tower. mTurret is read for meshes flagged 8.
	 */
	public void pushTower(Model model,int lod,float[] mLocal,float[] mTurret) {
		ModelJob job = allocModelJob();
		if (job==null) {
			throw new RuntimeException("**** out of TowerJobs",null);
		}
		m_Models[m_NumModels++] = job;
		job.model = model;
		job.meshSet = model.lods[lod];
		System.arraycopy(mLocal, 0, job.mLocal, 0, 16);
		System.arraycopy(mTurret, 0, job.mTurret, 0, 16);
	}
	
	/**
	 * Copies the mesh and both matrices of each of the first m_NumPieces pieces; at most five
	 * exploding objects are kept per frame.
	 */
	public void pushExploding(Exploding theExploding,Model model) {
		if (m_NumExploding<MAX_EXPLODING_JOBS) {
			ExplodeJob job = m_Exploding[m_NumExploding++];
			job.model = model;
			job.numPieces = theExploding.m_NumPieces;
			for (int i=0; i<job.numPieces; i++) {
				Exploding.Piece src = theExploding.m_Pieces[i];
				ExplodeJob.Piece dst = job.mPieces[i];
				dst.mesh = src.m_Mesh;
				System.arraycopy(src.m_mRot.e, 0, dst.mRot, 0, 16);
				System.arraycopy(src.m_mLocal.e, 0, dst.mLocal, 0, 16);			
			}
		}
	}
	
	/**
	 * Plain model at the chosen LOD index of model.lods; fTrackCoords and fWheelsRot are not
	 * written here.
	 */
	public void pushModel(Model model,int lod,float[] mLocal) {
		ModelJob job = allocModelJob();
		if (job!=null) {
			m_Models[m_NumModels++] = job;
			job.model = model;
			job.meshSet = model.lods[lod];
			System.arraycopy(mLocal, 0, job.mLocal, 0, 16);
		}
	}
	
	/**
	 * vColor is copied and applied with glColor4f before all meshes of this job are drawn.
	 */
	public void pushAlphaModel(Model model,int lod,float[] mLocal,float[] vColor) {
		ModelJob job = allocModelJob();
		if (job!=null) {
			m_AlphaModels[m_NumAlphaModels++] = job;
			job.model = model;
			job.meshSet = model.lods[lod];
			System.arraycopy(mLocal, 0, job.mLocal, 0, 16);
			System.arraycopy(vColor, 0, job.vColor, 0, 4);
		}
	}

	/**
	 * Vertex, color and texcoord data are copied into the job's direct buffers. Each quad takes 12
	 * floats of position, 4 packed color ints and 8 floats of texcoords. The buffers are then
	 * rewound so GL reads them from the start.
	 */
	public void pushPEmitter(float[] mLocal,boolean bBlendAdd,Texture2D texture, int numQuads, float[] vb, int[] cb, float[] tcb) {
		if (m_NumPEmitters<MAX_PEMITTER_JOBS) {			
			PEmitterJob job = m_PEmitters[m_NumPEmitters++];
			job.bBlendAdd = bBlendAdd;
			System.arraycopy(mLocal, 0, job.mLocal, 0, 16);
			job.texture = texture;
			job.numQuads = numQuads;
			DirectBuffer.arraycopy(vb, 0, job.vb, 0, job.numQuads*12);
			DirectBuffer.arraycopy(cb, 0, job.cb, 0, job.numQuads*4);
			DirectBuffer.arraycopy(tcb, 0, job.tcb, 0, job.numQuads*8);
			((Buffer) job.vb).rewind();
			((Buffer) job.cb).rewind();
			((Buffer) job.tcb).rewind();
		}
	}
	
	//
	// Sprites3D
	//
    public void pushSprites3D(Texture2D texture, int numQuads, float[] vb, int[] cb, float[] tcb) {
    	m_WorldSprites.addSprites(texture, numQuads, vb, cb, tcb);
    }

    /**
     * The player's x and y are taken from elements 12 and 13 of its matrix array, the same slots
     * renderPEmitter treats as translation. numLists is reset, so pushRadarList calls must come
     * after this one each frame.
     */
    public void pushRadar(Vector2i vOrigin,Player player) {
    	float ePlayer[] = player.LocalArray; 
    	m_Radar.xOrigin = vOrigin.x;
    	m_Radar.yOrigin = vOrigin.y;
    	m_Radar.xPlayer = ePlayer[12];
    	m_Radar.yPlayer = ePlayer[13];
    	m_Radar.fHeading = player.getHeading();
    	m_Radar.numLists = 0;
    }
    /**
     * Stores a reference to vColor rather than a copy, so the caller's array must stay unchanged
     * until render. numIndices is a point count, copied at three floats per point.
     */
    public void pushRadarList(float fSize,float[] vColor,float[] vb, int numIndices) {
    	RadarJob.DrawList list = m_Radar.drawLists[m_Radar.numLists++];
    	list.fSize = fSize;
    	list.vColor = vColor;
    	DirectBuffer.arraycopy(vb, 0, list.vb, 0, numIndices*3);
    	list.numIndices = numIndices;
    	((Buffer) list.vb).rewind();
    }
	
	/**
	 * Each line appends 3+3 floats and the two color arrays, which must be four bytes each to line
	 * up with the color pointer. Lines beyond 50 are ignored.
	 */
	public void pushLine(float[] v0,int idx0,float[] v1,int idx1, byte[] c0, byte[] c1) {
		if (m_NumLines<MAX_LINE_CAPACITY) {
			m_LinesVB.put(v0,idx0,3);
			m_LinesVB.put(v1,idx1,3);
			m_LinesCB.put(c0);
			m_LinesCB.put(c1);
			m_NumLines++;
		}
	}
	public void pushDbgBox(float[] vPos,int idxPos,float[] vScale, float[] vColor,int idxColor) {
	}

	/**
	 * These flags choose which passes render runs; all start false except clear depth after
	 * acquire().
	 */
	public void enableSwapBuffers(boolean bSwap) { m_bSwapBuffers = bSwap; }	
	public void enableClearDepth(boolean bClear) { m_bClearDepth = bClear; }
	public void enableSkybox(boolean bEnable) { m_bSkybox = bEnable; }
	public void enableWorldMeshes(boolean bEnable) { m_bWorldMeshes = bEnable; }
	public void enableWorldAlphaMeshes(boolean bEnable) { m_bWorldAlphaMeshes = bEnable; }
	public void enableEntities(boolean bEnable) { m_bEntities = bEnable; }
	public void enableEntityLighting(boolean bEnable) { m_EntityLighting = bEnable?1:0; }
	public void setShadowDetail(int detail) { m_ShadowDetail = detail; }	
	public int getShadowDetail() { return m_ShadowDetail; }
	public void enableEffects(boolean bEnable) { m_bEffects = bEnable; }
	public void enableRadar(boolean bEnable) { m_bRadar = bEnable; }

	@Override
	public SpriteBatch getSpriteBatchUI() { return m_UISprites; }
	
	
	//
	//	render
	//
    private void renderWorldMeshes(GL10 gl,GL11 gl11, int meshType) {
        // Draws every pushed mesh whose type equals meshType as non-indexed triangles of
        // mesh.numIndices vertices. It uses buffer objects when gl11 exists and client-side arrays
        // otherwise. Interleaved vertices are five floats (20 bytes): position at offset 0 and
        // texcoords at 12 bytes.
        GraphicsDevice gd = m_GraphicsDevice;
    	boolean bInterleaved = gd.areInterleavedArraysSupported();
    	
    	gd.enableClientState(0,0);
        gd.enableClientState(1,0);
        gd.enableClientState(2,1);

        gd.enableState(6,m_Fog);
        gd.enableState(7,0);
    	
    	// With GL11, the pointer calls take byte offsets into the bound buffer object instead of
    	// Java buffers.
    	if (gl11!=null) {
        	for (int i=0; i<m_NumMeshes; i++) {
        		Mesh mesh = m_Meshes[i];
        		if (mesh.type!=meshType) continue;
        		gd.bindTexture(mesh.texture);
        		// Non-interleaved meshes keep positions in vboIDs[0] and texcoords in vboIDs[1].
        		if (bInterleaved) {
        			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mesh.vboIDs[0]);        			
        			gl11.glVertexPointer(3, GL10.GL_FLOAT, 5*4, 0);
        			gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 5*4, 3*4);        			
        		} else {
            		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mesh.vboIDs[0]);        			
        			gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);        			
        			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mesh.vboIDs[1]);
        			gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);        			
        		}
        		gl11.glDrawArrays(GL10.GL_TRIANGLES, 0, mesh.numIndices);
        	}
        	// Unbinding is needed because later passes pass client-side buffers; with a buffer
        	// still bound, GL would read their pointers as offsets into it.
        	gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
    	} else {
        	for (int i=0; i<m_NumMeshes; i++) {
        		Mesh mesh = m_Meshes[i];
        		if (mesh.type!=meshType) continue;
        		gd.bindTexture(mesh.texture);
        		if (bInterleaved) {
        			// Client-side pointers start at the buffer's position, so position 0 selects
        			// the coordinates and position 3 the texcoords. Both share the same 20-byte
        			// stride.
        			FloatBuffer vb = mesh.vb;
        			((Buffer) vb).position(0);
        			gl.glVertexPointer(3, GL10.GL_FLOAT, 5*4, vb);
        			((Buffer) vb).position(3);
            		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 5*4, vb);
        		} else {
            		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mesh.vb);
            		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mesh.tcb);            		
        		}
        		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, mesh.numIndices);
        	}
    	}
    }
    
    /**
     * Two-texture variant used for mesh type 1 when GL11 and a detail texture exist. Unit 0
     * replaces with the mesh's own texture, and unit 1 multiplies in the detail texture. The
     * texture matrix is scaled so the detail repeats 128 times across the texcoord range: a base
     * coordinate of 0.5 becomes 64.0 for the detail.
     */
    private void renderWorldDetailMeshes(GL10 gl,GL11 gl11, int meshType) {
        GraphicsDevice gd = m_GraphicsDevice;
    	boolean bInterleaved = gd.areInterleavedArraysSupported();

    	gd.enableClientState(0,0);
        gd.enableClientState(1,0);
        gd.enableClientState(2,1);

        gd.enableState(6,m_Fog);
        gd.enableState(7,0);
    	
		// Unit 0 ignores the incoming color here, so m_fWorldBrightness does not tint these
		// meshes.
		gd.activateTextureUnit(0);
	    gd.enableTexture(true);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,GL10.GL_REPLACE);

		// second texture unit modulates the detail texture over the base
		gd.activateTextureUnit(1);
		gd.enableTexture(true);
	    gd.bindTexture(m_TerrainDetailTexture);
	    gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,GL10.GL_MODULATE);
	    gd.enableClientState(2,1);

	    // The texture matrix is changed while unit 1 is active, so only the detail coordinates are
	    // scaled.
	    gl.glMatrixMode(GL10.GL_TEXTURE);
	    gl.glPushMatrix();
	    gl.glScalef(128.0f,128.0f,1.0f);

	    
    	for (int i=0; i<m_NumMeshes; i++) {
    		Mesh mesh = m_Meshes[i];
    		if (mesh.type!=meshType) continue;
			// The previous iteration left unit 1 active, so unit 0 must be selected again before
			// binding the mesh's base texture.
			gd.activateTextureUnit(0);
    		gd.bindTexture(mesh.texture);
    		if (bInterleaved) {
    			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mesh.vboIDs[0]);        			
    			gl11.glVertexPointer(3, GL10.GL_FLOAT, 5*4, 0);
    			gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 5*4, 3*4);
    			gd.activateTextureUnit(1);
    			gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 5*4, 3*4);
    		} else {
        		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mesh.vboIDs[0]);        			
    			gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);        			
    			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mesh.vboIDs[1]);
    			gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);        			
    			gd.activateTextureUnit(1);
        		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mesh.vboIDs[1]);
    			gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);        			
    		}
    		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, mesh.numIndices);
    	}

    	// Unit 1 must be active again so that disabling texturing and popping the texture matrix
    	// undo that unit's setup, not unit 0's.
    	gd.activateTextureUnit(1);
    	gd.enableTexture(false);
        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
       	gd.activateTextureUnit(0);
		// Puts unit 0 back in modulate mode, which later passes rely on so that glColor4f tints
		// their textures.
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);		
	}
    
    
	/**
	 * Draws each blob's first shadow mesh, shifted in x and y against the sun direction and lifted
	 * by shadowOFF in z. Vertex arrays are re-specified only when the model differs from the
	 * previous job. Stride is 8 floats (32 bytes), with texcoords at byte 24 and non-interleaved
	 * texcoords in vboIDs[2].
	 */
	private void renderShadowBlobs(GL10 gl,GL11 gl11) {
        GraphicsDevice gd = m_GraphicsDevice;
		boolean	bInterleaved = gd.areInterleavedArraysSupported();

		gd.enableClientState(0, 0);
	    gd.enableClientState(1, 0);
	    gd.enableClientState(2, 1);
	  
		gd.enableState(6,0);
		gd.enableState(7,0);		
		
		// Dividing by the negated magnitude gives a unit offset opposite the sun; a sun of
		// (0.6,0,0.8) with magnitude 1 shifts the blob by (-0.6,0) plus shadowOFF in z.
		float fSunMag = MathUtils.Mag3f(m_vDirSun0);
		float fDirSunX = m_vDirSun0[0]/-fSunMag; 
		float fDirSunY = m_vDirSun0[1]/-fSunMag;
				
		// Jobs for the same model pushed one after another share the pointer setup; a different
		// model in between forces it again.
		Model prev = null;
		float shadowOFF = 0.02f;
		for (int i=0; i<m_NumShadowBlobs; i++) {
			ModelJob	job = m_ShadowBlobs[i];			
			Model		model = job.model;
			Model.MeshSet	lod = job.meshSet;
			
	        Model.Mesh		mesh = lod.meshes[0];
			
	        gd.bindTexture(mesh.texture);
	        if (prev!=model) {
	        	if (gl11!=null) {
		        	if (bInterleaved) {
		    			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[0]);        			
		        		gl11.glVertexPointer(3, GL10.GL_FLOAT, 8*4, 0);
		        		gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 8*4, 6*4);
		        	} else {
		        		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[0]);        			
		        		gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
		    			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[2]);
		        		gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);        			
		        	}	        		
	        	} else {
		        	if (bInterleaved) {
		        		FloatBuffer vb = model.vb;
		        		((Buffer) vb).position(0);
		        		gl.glVertexPointer(3, GL10.GL_FLOAT, 8*4, vb);
		        		((Buffer) vb).position(6);
		        		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 8*4, vb);
		        	} else {
		        		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, model.vb);
		        		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, model.tcb);
		        	}
	        	}
	        	prev = model;	        	
	        }
			gl.glPushMatrix();
			// The translation comes before mLocal, so the offset is applied in world space rather
			// than rotated with the model.
			gl.glTranslatef(fDirSunX,fDirSunY,shadowOFF);
			gl.glMultMatrixf(job.mLocal,0);
			// Indices are client-side shorts, and the whole index buffer is drawn because its
			// capacity is used as the count.
			gl.glDrawElements(GL10.GL_TRIANGLES,mesh.ib.capacity(),GL10.GL_UNSIGNED_SHORT,mesh.ib);
			gl.glPopMatrix();
		}				
	}
	

	/**
	 * Projects each pushed mesh onto m_vShadowPlane along the sun direction and draws it
	 * untextured, unlit and without fog in a flat dark grey. Afterwards it restores white color
	 * and texturing for later passes.
	 */
	private void renderShadowPlanar(GL10 gl,GL11 gl11) {
        GraphicsDevice gd = m_GraphicsDevice;
		boolean	bInterleaved = gd.areInterleavedArraysSupported();

		gd.enableClientState(0, 0);
	    gd.enableClientState(1, 0);
	    gd.enableClientState(2, 0);
		gd.enableTexture(false);		
		
		gd.enableState(6,0);
		gd.enableState(7,0);		

		gl.glColor4f(0.1f,0.1f,0.1f,1.0f);
	
		// matrix projecting geometry onto the shadow plane along the sun direction
	    float dot = m_vShadowPlane[0]*m_vDirSun0[0] + 
	                m_vShadowPlane[1]*m_vDirSun0[1] + 
	                m_vShadowPlane[2]*m_vDirSun0[2] + 
	                m_vShadowPlane[3]*m_vDirSun0[3];

	    m_mShadow[0]  = dot-m_vDirSun0[0]*m_vShadowPlane[0];
	    m_mShadow[1]  =   0.0f-m_vDirSun0[1]*m_vShadowPlane[0];
	    m_mShadow[2]  =   0.0f-m_vDirSun0[2]*m_vShadowPlane[0];
	    m_mShadow[3]  =   0.0f-m_vDirSun0[3]*m_vShadowPlane[0];
	    m_mShadow[4]  =   0.0f-m_vDirSun0[0]*m_vShadowPlane[1];
	    m_mShadow[5]  = dot-m_vDirSun0[1]*m_vShadowPlane[1];
	    m_mShadow[6]  =   0.0f-m_vDirSun0[2]*m_vShadowPlane[1];
	    m_mShadow[7]  =   0.0f-m_vDirSun0[3]*m_vShadowPlane[1];
	    m_mShadow[8]  =   0.0f-m_vDirSun0[0]*m_vShadowPlane[2];
	    m_mShadow[9]  =   0.0f-m_vDirSun0[1]*m_vShadowPlane[2];
	    m_mShadow[10] = dot-m_vDirSun0[2]*m_vShadowPlane[2];
	    m_mShadow[11] =   0.0f-m_vDirSun0[3]*m_vShadowPlane[2];
	    m_mShadow[12] =   0.0f-m_vDirSun0[0]*m_vShadowPlane[3];
	    m_mShadow[13] =   0.0f-m_vDirSun0[1]*m_vShadowPlane[3];
	    m_mShadow[14] =   0.0f-m_vDirSun0[2]*m_vShadowPlane[3];
	    m_mShadow[15] = dot-m_vDirSun0[3]*m_vShadowPlane[3];

		// The shadow matrix sits below every job's mLocal, so each model is placed first and then
		// flattened.
		gl.glPushMatrix();
		gl.glMultMatrixf(m_mShadow, 0);
		
		Model prev = null;
		// 32 bytes when interleaved, matching the 8-float vertex layout; 0 means tightly packed
		// positions in the non-interleaved buffers.
		int vbStride = bInterleaved?32:0;
		for (int i=0; i<m_NumShadowPlanars; i++) {
			ShadowPlanarJob job = m_ShadowPlanars[i];
			Model model = job.model;
			Model.Mesh mesh = job.mesh;
			
			if (prev!=model) {
				if (gl11!=null) {
					gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[0]);
					gl11.glVertexPointer(3, GL10.GL_FLOAT, vbStride, 0);                    
	 			} else {
					gl.glVertexPointer(3, GL10.GL_FLOAT, vbStride, model.vb);                   
				}
				prev = model;
			}
			
			gl.glPushMatrix();
			gl.glMultMatrixf(job.mLocal, 0);
			gl.glDrawElements(GL10.GL_TRIANGLES,mesh.ib.capacity(),GL10.GL_UNSIGNED_SHORT,mesh.ib);
			gl.glPopMatrix();
		}
		
		gl.glPopMatrix();
		
	    gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
		gd.enableTexture(true);
	}


    /**
     * Draws each exploding object, setting up position, normal and texcoord arrays for every job
     * with no model caching. Each piece is then drawn with its own texture and matrices. Fog and
     * lighting follow m_Fog and m_EntityLighting.
     */
    private void renderExploding(GL10 gl,GL11 gl11) {
        GraphicsDevice gd = m_GraphicsDevice;
        boolean	bInterleaved = gd.areInterleavedArraysSupported();
        
		gd.enableClientState(0, 0);
	    gd.enableClientState(1, 1);
	    gd.enableClientState(2, 1);

		gd.enableState(6, m_Fog);
		gd.enableState(7, m_EntityLighting);
		
		for (int i=0; i<m_NumExploding; i++) {
			ExplodeJob job = m_Exploding[i];
			Model model = job.model;
            
            if (gl11!=null) {
				if (bInterleaved) {
	    			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[0]);        			
					gl11.glVertexPointer(3, GL10.GL_FLOAT,8*4, 0);
					// Normals sit at byte 12 and texcoords at byte 24 of each 32-byte interleaved
					// vertex; separate buffers keep them in vboIDs[1] and vboIDs[2].
					gl11.glNormalPointer(GL10.GL_FLOAT,8*4, 3*4);
	        		gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 8*4, 6*4);
				} else {
	    			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[0]);        			
					gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);        			
	    			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[1]);        			
					gl11.glNormalPointer(GL10.GL_FLOAT, 0, 0);        			
	    			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[2]);        			
	        		gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);        			
				}
            } else {
				if (bInterleaved) {
					FloatBuffer vb = model.vb;
					((Buffer) vb).position(0);
					gl.glVertexPointer(3, GL10.GL_FLOAT,8*4, vb);
					((Buffer) vb).position(3);
					gl.glNormalPointer(GL10.GL_FLOAT,8*4,vb );
					((Buffer) vb).position(6);
	        		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 8*4, vb);
				} else {
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, model.vb);                
					gl.glNormalPointer(GL10.GL_FLOAT, 0, model.nb);        			
	        		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, model.tcb);        			
				}
            }
						
			int		numPieces = job.numPieces;
			for (int j=0; j<numPieces; j++) {				
				ExplodeJob.Piece piece = job.mPieces[j];
				Model.Mesh mesh = piece.mesh;
				
				gd.bindTexture(mesh.texture);

				gl.glPushMatrix();
				// mLocal is multiplied before mRot, so the piece's rotation acts in its own local
				// space before the piece is placed.
				gl.glMultMatrixf(piece.mLocal,0);                                    						
				gl.glMultMatrixf(piece.mRot,0);
	            gl.glDrawElements(GL10.GL_TRIANGLES,mesh.ib.capacity(),GL10.GL_UNSIGNED_SHORT,mesh.ib);
	            gl.glPopMatrix();								
			}
		}
		
        // Leaves no buffer object bound, so client-side pointer passes that follow work.
        if (gl11!=null) {
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);        	
        }
	}

    /**
     * Draws opaque models. Pointer setup is cached per model as in the blob pass, and each job's
     * mLocal wraps all of its meshes. Each mesh's flags choose one extra transform, and the first
     * matching bit wins in the order 2, 4, 8, 0x200, 1. A mesh with flags 3 is therefore drawn as
     * a track and its own mLocal is not applied.
     */
    private void renderModels(GL10 gl,GL11 gl11) {
        GraphicsDevice gd = m_GraphicsDevice;
        boolean	bInterleaved = gd.areInterleavedArraysSupported();
        boolean	bTextureMatrix = gd.isTextureMatrixSupported();
        
		gd.enableClientState(0,0);
	    gd.enableClientState(1,1);
	    gd.enableClientState(2,1);
	    
		gd.enableState(6, m_Fog);
		gd.enableState(7, m_EntityLighting);
		
		Model prev = null;
		for (int i=0; i<m_NumModels; i++) {
			ModelJob	job = m_Models[i];
			Model		model = job.model;
			Model.MeshSet	lod = job.meshSet;	
			int			numMeshes = lod.meshes.length;
            
            // Cached on model identity, so jobs sharing a model but using different LODs still
            // reuse the same vertex arrays.
            if (prev!=model) {
                if (gl11!=null) {
	        		if (bInterleaved) {
		    			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[0]);        			
	        			gl11.glVertexPointer(3, GL10.GL_FLOAT,8*4, 0);
	        			gl11.glNormalPointer(GL10.GL_FLOAT,8*4,3*4);
	            		gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 8*4, 6*4);
	        		} else {
		    			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[0]);        			
	        			gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);        			
		    			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[1]);        			
	        			gl11.glNormalPointer(GL10.GL_FLOAT, 0, 0);        			
		    			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[2]);        			
	            		gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);        			
	        		}
                } else {
            		if (bInterleaved) {
            			FloatBuffer vb = model.vb;
            			((Buffer) vb).position(0);
                		gl.glVertexPointer(3, GL10.GL_FLOAT,8*4, vb);
                		((Buffer) vb).position(3);
    					gl.glNormalPointer(GL10.GL_FLOAT,8*4,vb );
                		((Buffer) vb).position(6);
                		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 8*4, vb);
            		} else {
                		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, model.vb);                
    					gl.glNormalPointer(GL10.GL_FLOAT, 0, model.nb);        			
                		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, model.tcb);        			
            		}
                }
				prev = model;
            }
			
			gl.glPushMatrix();
			gl.glMultMatrixf(job.mLocal,0);
			
			for (int j=0; j<numMeshes; j++) {				
				Model.Mesh mesh = lod.meshes[j];
				// Each flag branch pushes and pops its own matrix, so changes from one mesh never
				// carry into the next.
				int flags = mesh.flags;
				
				gd.bindTexture(mesh.texture);
				
				if ((flags & 2)!=0) {
					// track: scroll texture coordinates
            		if (bTextureMatrix) {
            			// The texcoords shift along u by fTrackCoords. Without texture-matrix
            			// support the track is drawn unscrolled.
            			gl.glMatrixMode(GL10.GL_TEXTURE);
            	  		gl.glPushMatrix();	
            	  		gl.glLoadIdentity();
            	  		gl.glTranslatef(job.fTrackCoords,0.0f,0.0f);
                        gl.glDrawElements(GL10.GL_TRIANGLES,mesh.ib.capacity(),GL10.GL_UNSIGNED_SHORT,mesh.ib);
                        gl.glPopMatrix();
                		gl.glMatrixMode(GL10.GL_MODELVIEW);
            		} else {
                        gl.glDrawElements(GL10.GL_TRIANGLES,mesh.ib.capacity(),GL10.GL_UNSIGNED_SHORT,mesh.ib);
            		}
				}
				else if ((flags & 4)!=0) {
					// wheel: rotate about the x axis
					gl.glPushMatrix();
					gl.glMultMatrixf(mesh.mLocal.e,0);
					// Wheel meshes turn by fWheelsRot degrees about the negative x axis, after the
					// mesh's own offset is applied.
					gl.glRotatef(job.fWheelsRot, -1.0f,0.0f,0.0f);
                    gl.glDrawElements(GL10.GL_TRIANGLES,mesh.ib.capacity(),GL10.GL_UNSIGNED_SHORT,mesh.ib);
                    gl.glPopMatrix();
				}				
				else if ((flags & 8)!=0) {
					// turret
					gl.glPushMatrix();
					// The job's turret matrix is applied before the mesh's local matrix, so the
					// mesh is positioned inside the turret frame.
					gl.glMultMatrixf(job.mTurret,0);
					gl.glMultMatrixf(mesh.mLocal.e,0);
                    gl.glDrawElements(GL10.GL_TRIANGLES,mesh.ib.capacity(),GL10.GL_UNSIGNED_SHORT,mesh.ib);
                    gl.glPopMatrix();
				}				
				else if ((flags & 0x200)!=0) {
					// spin about the y axis
					gl.glPushMatrix();
					gl.glMultMatrixf(mesh.mLocal.e,0);
					// Flag 0x200 reuses fWheelsRot, here as a spin about the y axis.
					gl.glRotatef(job.fWheelsRot, 0.0f,1.0f,0.0f);
                    gl.glDrawElements(GL10.GL_TRIANGLES,mesh.ib.capacity(),GL10.GL_UNSIGNED_SHORT,mesh.ib);
                    gl.glPopMatrix();
				}				
				else if ((flags & 1)!=0) {
					// local transform
					gl.glPushMatrix();
					gl.glMultMatrixf(mesh.mLocal.e,0);
                    gl.glDrawElements(GL10.GL_TRIANGLES,mesh.ib.capacity(),GL10.GL_UNSIGNED_SHORT,mesh.ib);
                    gl.glPopMatrix();
				}
				else {
                    gl.glDrawElements(GL10.GL_TRIANGLES,mesh.ib.capacity(),GL10.GL_UNSIGNED_SHORT,mesh.ib);
				}
				
			}

			gl.glPopMatrix();
		}
    
        if (gl11!=null) {
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);        	
        }
	}
	
    /**
     * Same flag handling and pointer caching as renderModels. Each job's vColor is set before its
     * meshes are drawn, and state index 2 stays on for the whole pass.
     */
    private void renderAlphaModels(GL10 gl,GL11 gl11) {
        GraphicsDevice gd = m_GraphicsDevice;
        boolean	bInterleaved = gd.areInterleavedArraysSupported();
        boolean	bTextureMatrix = gd.isTextureMatrixSupported();
        
		gd.enableClientState(0, 0);
	    gd.enableClientState(1, 1);
	    gd.enableClientState(2, 1);
	    
		gd.enableState(2,1);
		gd.enableState(7, m_EntityLighting);
		
		Model prev = null;
		for (int i=0; i<m_NumAlphaModels; i++) {
			ModelJob	job = m_AlphaModels[i];
			Model		model = job.model;
			Model.MeshSet	lod = job.meshSet;	
			int			numMeshes = lod.meshes.length;
            float[]		vColor = job.vColor;
            
            if (prev!=model) {
                if (gl11!=null) {
	        		if (bInterleaved) {
		    			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[0]);        			
	        			gl11.glVertexPointer(3, GL10.GL_FLOAT,8*4, 0);
	        			gl11.glNormalPointer(GL10.GL_FLOAT,8*4,3*4);
	            		gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 8*4, 6*4);
	        		} else {
		    			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[0]);        			
	        			gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);        			
		    			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[1]);        			
	        			gl11.glNormalPointer(GL10.GL_FLOAT, 0, 0);        			
		    			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[2]);        			
	            		gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);        			
	        		}
                } else {
            		if (bInterleaved) {
            			FloatBuffer vb = model.vb;
            			((Buffer) vb).position(0);
                		gl.glVertexPointer(3, GL10.GL_FLOAT,8*4, vb);
                		((Buffer) vb).position(3);
    					gl.glNormalPointer(GL10.GL_FLOAT,8*4,vb );
                		((Buffer) vb).position(6);
                		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 8*4, vb);
            		} else {
                		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, model.vb);                
    					gl.glNormalPointer(GL10.GL_FLOAT, 0, model.nb);        			
                		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, model.tcb);        			
            		}
                }
				prev = model;
            }
			
			gl.glPushMatrix();
			gl.glMultMatrixf(job.mLocal,0);
			// Set inside the job's matrix push, but GL color is not saved by the matrix stack, so
			// it stays in effect for the next job until replaced.
			gl.glColor4f(vColor[0],vColor[1],vColor[2],vColor[3]);
			
			for (int j=0; j<numMeshes; j++) {				
				Model.Mesh mesh = lod.meshes[j];
				int			flags = mesh.flags;
				
				gd.bindTexture(mesh.texture);

				if ((flags & 2)!=0) {
            		if (bTextureMatrix) {
            			gl.glMatrixMode(GL10.GL_TEXTURE);
            	  		gl.glPushMatrix();	
            	  		gl.glLoadIdentity();
            	  		gl.glTranslatef(job.fTrackCoords,0.0f,0.0f);
            	  		gl.glDrawElements(GL10.GL_TRIANGLES,mesh.ib.capacity(),GL10.GL_UNSIGNED_SHORT,mesh.ib);
                        gl.glPopMatrix();
                		gl.glMatrixMode(GL10.GL_MODELVIEW);
            		} else {
                        gl.glDrawElements(GL10.GL_TRIANGLES,mesh.ib.capacity(),GL10.GL_UNSIGNED_SHORT,mesh.ib);
            		}
				}
				else if ((flags & 4)!=0) {
					gl.glPushMatrix();
					gl.glMultMatrixf(mesh.mLocal.e,0);
					gl.glRotatef(job.fWheelsRot, -1.0f,0.0f,0.0f);
                    gl.glDrawElements(GL10.GL_TRIANGLES,mesh.ib.capacity(),GL10.GL_UNSIGNED_SHORT,mesh.ib);
                    gl.glPopMatrix();
				}
				else if ((flags & 8)!=0) {
					gl.glPushMatrix();
					gl.glMultMatrixf(job.mTurret,0);
					gl.glMultMatrixf(mesh.mLocal.e,0);
                    gl.glDrawElements(GL10.GL_TRIANGLES,mesh.ib.capacity(),GL10.GL_UNSIGNED_SHORT,mesh.ib);
                    gl.glPopMatrix();
				}				
				else if ((flags & 0x200)!=0) {
					gl.glPushMatrix();
					gl.glMultMatrixf(mesh.mLocal.e,0);
					gl.glRotatef(job.fWheelsRot, 0.0f,1.0f,0.0f);
                    gl.glDrawElements(GL10.GL_TRIANGLES,mesh.ib.capacity(),GL10.GL_UNSIGNED_SHORT,mesh.ib);
                    gl.glPopMatrix();
				}				
				else if ((flags & 1)!=0) {
					gl.glPushMatrix();
					gl.glMultMatrixf(mesh.mLocal.e,0);
                    gl.glDrawElements(GL10.GL_TRIANGLES,mesh.ib.capacity(),GL10.GL_UNSIGNED_SHORT,mesh.ib);
                    gl.glPopMatrix();
				}
				else {
                    gl.glDrawElements(GL10.GL_TRIANGLES,mesh.ib.capacity(),GL10.GL_UNSIGNED_SHORT,mesh.ib);
				}
			}

			gl.glPopMatrix();
		}
    
        if (gl11!=null) {
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);        	
        }

        // Turns state index 2 back off and puts the diffuse material back to the class constant
        // once all alpha models are drawn.
        gd.enableState(2,0);
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, GL_MATERIAL_DIFFUSE, 0);
    }
	
	
    private void renderSprite3Ds(GL10 gl) {
        GraphicsDevice gd = m_GraphicsDevice;

        // State 3 is turned off only while the world sprite batch draws and is switched back on
        // afterwards.
        gd.enableState(1, 1);
        gd.enableState(3, 0);
        gd.enableState(7, 0);
        
        m_WorldSprites.render(gd);
        
        gd.enableState(3, 1);
        gd.enableTexture(true);
    }
	
    /**
     * Draws all pushed lines in one call from the client-side vertex and color buffers, with
     * texturing off.
     */
    private void renderLines(GL10 gl) {
        GraphicsDevice gd = m_GraphicsDevice;

        gd.enableClientState(0, 1);
        gd.enableClientState(1, 0);
        gd.enableClientState(2, 0);
        gd.enableTexture(false);
        gd.enableState(7, 0);
        gd.enableState(1, 1);
        
        ((Buffer) m_LinesVB).rewind();
        ((Buffer) m_LinesCB).rewind();
        // Rewinding is needed because pushLine left both positions at the end of the written data.
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, m_LinesVB);
        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, m_LinesCB);        
        // Two vertices per line: 3 lines give 6 vertices.
        gl.glDrawArrays(GL10.GL_LINES, 0, m_NumLines << 1);
        
        gd.enableTexture(true);
    }
    
    /**
     * Draws one emitter's quads through the shared index buffer. Only the translation elements 12
     * to 14 of mLocal are applied, so any rotation or scale in it has no effect.
     */
    private void renderPEmitter(GL10 gl,PEmitterJob job){
        GraphicsDevice gd = m_GraphicsDevice;
        gd.bindTexture(job.texture);
        gl.glPushMatrix();
        gl.glTranslatef(job.mLocal[12], job.mLocal[13], job.mLocal[14]);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, job.vb);
        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, job.cb);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, job.tcb);        
        // Six indices per quad; numQuads above INDEXBUFFER_SIZE would reach past the 600 shorts
        // built in CreateIndexBuffer.
        gl.glDrawElements(GL10.GL_TRIANGLES, job.numQuads * 6,
        					GL10.GL_UNSIGNED_SHORT, IndexBuffer);
        gl.glPopMatrix();    	
    }
    
    /**
     * Depth writes are off for the whole pass, so particles are depth-tested but never hide each
     * other.
     */
    private void renderPEmitters(GL10 gl) {
        GraphicsDevice gd = m_GraphicsDevice;
    	
        gd.enableClientState(0, 1);
        gd.enableClientState(1, 0);
        gd.enableClientState(2, 1);
        gd.enableState(1, 1);
        
		gl.glDepthMask(false);
		// additive emitters first, then alpha blended ones
		gl.glBlendFunc (GL10.GL_SRC_ALPHA,GL10.GL_ONE);
		// Two passes over the same list: additive emitters with (SRC_ALPHA, ONE), then the rest
		// with standard alpha. Each job is drawn exactly once.
		for (int i=0; i<m_NumPEmitters; i++) {
			PEmitterJob job = m_PEmitters[i];
			if (job.bBlendAdd) renderPEmitter(gl,job);
		}
		gl.glBlendFunc (GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);
		for (int i=0; i<m_NumPEmitters; i++) {
			PEmitterJob job = m_PEmitters[i];
			if (!job.bBlendAdd) renderPEmitter(gl,job);
		}
		gl.glDepthMask(true);
    }
    
    /**
     * Draws radar point lists centered on the player. The view moves to the radar origin, scales
     * by 0.75, rotates by the heading about z and subtracts the player position. A point 10 units
     * right of the player at heading 0 lands 7.5 units right of the origin.
     */
    private void renderRadar(GL10 gl) {
        GraphicsDevice gd = m_GraphicsDevice;

    	gd.enableClientState(0, 0);
    	gd.enableClientState(1, 0);
    	gd.enableClientState(2, 0);
        gd.enableState(7, 0);
    	gd.enableTexture(false);

    	gl.glPushMatrix();
		gl.glTranslatef(m_Radar.xOrigin,m_Radar.yOrigin,0);
		gl.glScalef(0.75f,0.75f,0.75f);
		gl.glRotatef(m_Radar.fHeading, 0,0,1);
		gl.glTranslatef(-m_Radar.xPlayer,-m_Radar.yPlayer,0); 
		
		RadarJob.DrawList[] drawLists = m_Radar.drawLists;
		int numLists = m_Radar.numLists;
		for (int i=0; i<numLists; i++) {
    		RadarJob.DrawList list = drawLists[i];
    		float[] color = list.vColor;
    		gl.glPointSize(list.fSize);
    		gl.glColor4f(color[0],color[1],color[2],color[3]);
    		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, list.vb);
    		// Each list is drawn as points of its own size and color; numIndices is the point
    		// count.
    		gl.glDrawArrays(GL10.GL_POINTS,0,list.numIndices);
		}
		
		gl.glPopMatrix();
		gd.enableTexture(true);
    }
    
    /**
     * Replays the frame in a fixed order. It loads the camera matrices and sets the base states,
     * fog and sun light, viewport and clear. Then it draws opaque world meshes, entities, sky,
     * alpha world meshes, blobs and alpha models, effects, radar in a y-up orthographic view, and
     * UI sprites in a y-down one. Read-backs, endScene and release() come last.
     */
    @Override
	public void render(GraphicsDevice gd) {
    	gd.beginScene();
		gd.bindTexture(null);
		
		GL10 gl = m_GraphicsDevice.getGL10();
		GL11 gl11 = m_GraphicsDevice.getGL11();
		
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadMatrixf(m_mProj,0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadMatrixf(m_mView,0);

        gd.enableState(4,1);
	    gd.enableState(3,1);
	    gd.enableState(1,0);
	    gd.enableState(0,0);
	    gd.enableState(7,0);
	    
	    // Fog parameters are set only when pushFog was called; each pass then turns fog on or off
	    // with m_Fog.
	    if (m_Fog==1) {
	    	gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_LINEAR );
	    	gl.glFogfv(GL10.GL_FOG_COLOR, m_vFogColor,0);
	    	gl.glFogf(GL10.GL_FOG_START, m_fFogStart);
	    	gl.glFogf(GL10.GL_FOG_END,   m_fFogEnd);
	    	gl.glHint(GL10.GL_FOG_HINT, GL10.GL_NICEST );
	    }
	        
	    gl.glLightModelfv( GL10.GL_LIGHT_MODEL_AMBIENT, m_vSceneAmbient, 0);
	    // The light position is set after the view matrix is loaded, so GL transforms the sun
	    // direction into eye space with the camera.
	    gl.glLightfv( GL10.GL_LIGHT0, GL10.GL_POSITION, m_vDirSun0, 0);
	    
	    gl.glViewport(m_Viewport[0],m_Viewport[1],m_Viewport[2],m_Viewport[3]);
	    
		// The clear mask is built from the flags, and glClear is skipped when neither color nor
		// depth is requested.
		int bits = 0;
			if (m_bClearColor) {
				bits |= GL10.GL_COLOR_BUFFER_BIT;
				gl.glClearColor(m_vClearColor[0], m_vClearColor[1], m_vClearColor[2], m_vClearColor[3]);
			}
			if (m_bClearDepth) {
				bits |= GL10.GL_DEPTH_BUFFER_BIT;
			}
			if (bits!=0) {
				gl.glClear(bits);
			}
	    
	    // Type 3 meshes are drawn first with plain texturing, then type 1 either with the detail
	    // texture or as ordinary meshes.
	    if (m_bWorldMeshes) {
	    	gd.enableState(1, 0);
	    	
	    	gl.glColor4f(m_fWorldBrightness,m_fWorldBrightness,m_fWorldBrightness,1.0f);
	    	
	        renderWorldMeshes(gl,gl11, 3);
	        
	        // The detail path uses GL11 buffer objects without a null check of its own, so this
	        // test must guard it.
	        if (gl11!=null && m_TerrainDetailTexture!=null) {
	        	renderWorldDetailMeshes(gl,gl11, 1);
	        } else {
	        	renderWorldMeshes(gl,gl11, 1);
	        }	        	        	        	    	
	        }

	    // Planar shadows are drawn before the models, with the other opaque entities.
	    if (m_bEntities) {
	        renderShadowPlanar(gl,gl11);
	        renderExploding(gl,gl11);
	        renderModels(gl,gl11);
	    }

		// Mesh type 0 is drawn after the opaque geometry, tinted by the static SkyBrightness.
		if (m_bSkybox) {
			gl.glColor4f(SkyBrightness,SkyBrightness,SkyBrightness,1.0f);
			renderWorldMeshes(gl,gl11, 0);
		}

	    // Type 2 meshes are drawn with state 1 on and depth writes off, then depth writes are
	    // turned back on.
	    if (m_bWorldAlphaMeshes) {
	    	gd.enableState(1, 1);
			gl.glDepthMask(false);
	        renderWorldMeshes(gl,gl11, 2);
			gl.glDepthMask(true);
	    }
		
        // Shadow blobs and alpha models come after all depth-writing geometry, with state 1 on.
        if (m_bEntities) {
        	gd.enableState(1, 1);
            renderShadowBlobs(gl,gl11);
            renderAlphaModels(gl,gl11);
        }
        
        // Effects order: world sprites, then debug lines, then particle emitters.
        if (m_bEffects) {
            renderSprite3Ds(gl);
            renderLines(gl);
            renderPEmitters(gl);
        }
	    
        gd.enableState(1, 1);
        
        // setup orthogonal projection and GUI rendering state
        gd.enableState(6, 0);
        gd.enableState(7, 0);
        
        gl.glBlendFunc (GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);
        
	    // Bottom is y and top is y+h, so y grows upward for the radar.
	    gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(m_Viewport[0],m_Viewport[0]+m_Viewport[2],m_Viewport[1],m_Viewport[1]+m_Viewport[3],-1,1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        
        
        gd.enableState(4, 0);
        gd.enableState(3, 0);
	    
	    if (m_bRadar) {
	    	renderRadar(gl);
	    }

        // top-down orthogonal projection for the UI sprites
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Bottom and top are swapped compared with the radar projection, so y grows downward and
        // UI sprite coordinates start at the top edge.
        gl.glOrthof(m_Viewport[0],m_Viewport[0]+m_Viewport[2],m_Viewport[1]+m_Viewport[3],m_Viewport[1],-1,1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
	    
        m_UISprites.render(gd);
        
        gd.enableTexture(true);
        
        // Read after the UI is drawn, so the captured pixels include the UI.
        if (m_ScreenShotBuffer!=null) {
        	((Buffer) m_ScreenShotBuffer).rewind();
        	gl.glReadPixels(m_Viewport[0], m_Viewport[1], m_Viewport[2], m_Viewport[3],
        					GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, m_ScreenShotBuffer);
        }
        
        if (m_SceneToTexture!=null) {
    		// The size is recorded as width*height*4 bytes, although the copy below uses RGB. A
    		// 512x512 viewport gives 1,048,576.
    		m_SceneToTexture.setVRAM(m_Viewport[2] * m_Viewport[3] * 4);
        	gd.bindTexture(m_SceneToTexture);
        	gl.glCopyTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, 
        						m_Viewport[0], m_Viewport[1], m_Viewport[2], m_Viewport[3], 0);
        }
	    
        gd.endScene(m_bSwapBuffers);
        
        // Called last, after every pass and read-back has used the pushed data.
        release();
		}
}
