/*
 * Renders planar YUV 4:2:0 video frames into a GLSurfaceView with OpenGL ES 2.0. writeSample
 * splits one packed frame into separate Y, U and V byte buffers held in fields. When all three
 * planes exist, onDrawFrame passes them to draw, which uploads each plane as a luminance texture
 * and paints a full-screen quad whose fragment shader converts to RGB. onSurfaceCreated must run
 * before any draw, because it generates the three textures, links the program and builds the
 * vertex data that draw reads. Both surface callbacks notify the Callback given to the
 * constructor.
 */
package com.fenletro.media;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.fenletro.util.MLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MRender implements GLSurfaceView.Renderer {
	// Vertex positions
	final float positionBufferData[] = {
			// Position  (x, y, z, w)
			-1.0f, -1.0f, 0.0f, 1.0f, 
			 1.0f, -1.0f, 0.0f, 1.0f,
			-1.0f,  1.0f, 0.0f, 1.0f,
			 1.0f,  1.0f, 0.0f, 1.0f,
	};

	/**
	 * Indices 0, 1, 2, 3 drawn as a triangle strip form the triangles (0,1,2) and (1,2,3), which
	 * together cover the whole quad from (-1,-1) to (1,1).
	 */
	final byte elementBufferData[] = { 
			0, 1, 2, 3, 
	};

	int vertexShader = 0;
	int yuvFragmentShader = 0;
	int programHandle = 0;

	/**
	 * Texture object names from glGenTextures for the Y, U and V planes, in that order; draw uses
	 * them on texture units 0, 1 and 2.
	 */
	int[] texture = new int[3];
	int texRangeSlot = 0;
	/**
	 * Sampler uniform locations for textures[0..2]; draw sets each one to the texture unit with
	 * the same index.
	 */
	int[] textureSlot = new int[3];
	int positionSlot = 0;

	FloatBuffer positionBuffer = null;
	ByteBuffer elementBuffer = null;

	int mWidth = 0;
	int mHeight = 0;
	/**
	 * Plane buffers filled by writeSample and read by onDrawFrame; they are reallocated only when
	 * the frame size changes.
	 */
	ByteBuffer mYByteBuffer = null;
	ByteBuffer mUByteBuffer = null;
	ByteBuffer mVByteBuffer = null;

	interface Callback {
		void onRenderSizeChange();
	}

	Callback mCallback = null;

	public MRender(GLSurfaceView glView, Callback callback) {
		// 创建一个OpenGL ES 2.0 context
		glView.setEGLContextClientVersion(2);
		
		mCallback = callback;
	}

	/**
	 * Returns the new shader handle, or 0 if glCreateShader gives none or compilation fails; on a
	 * compile failure the info log is written and the shader is deleted, so no failed object is
	 * left behind.
	 */
	public static int compileShader(final String shaderText, final int shaderType) {
		int shaderHandle = GLES20.glCreateShader(shaderType);

		if (shaderHandle != 0) {
			final int[] compileResult = new int[1];

			// 加载着色器源代码
			GLES20.glShaderSource(shaderHandle, shaderText);

			// 编译着色器 
			GLES20.glCompileShader(shaderHandle);

			// 检查编译状态
			GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileResult, 0);

			// 编译失败
			if (compileResult[0] == 0) {
				Log.e("compileShader", "compile shader err:" + GLES20.glGetShaderInfoLog(shaderHandle));

				GLES20.glDeleteShader(shaderHandle);

				shaderHandle = 0;
			}
		}

		return shaderHandle;
	}

	public long createShaders() {
		// Maps a clip-space position in [-1,1] to a texture coordinate in [0,1] by p*0.5+0.5, e.g.
		// corner (-1,-1) samples (0,0) and corner (1,1) samples (1,1).
		final String gles__yuvvertexGLSL = 
				"attribute highp vec2 position;\n" +
				"uniform highp vec2 texRange;\n" +
				"varying highp vec2 texCoord;\n" +
				"void main(void)\n" +
				"{\n" +
				"    gl_Position = vec4(position, 0.0, 1.0);\n" +
				"    texCoord = (position * vec2(0.5, 0.5) + vec2(0.5, 0.5)) /* texRange*/;\n" +
				"}\n";

		// Each plane is read through its red channel, which a luminance texture fills with
		// byte/255; luma is shifted by 0.0625 and scaled by 1.1643, and chroma is centred on 0.5.
		// Multiplying the row vector by the mat3 gives R = Y + 1.28033·V, G = Y − 0.21482·U −
		// 0.38059·V and B = Y + 2.12798·U, so Y=0.0625 with U=V=0.5 gives black.
		final String gles__yuvFragmentGLSL = 
				"uniform sampler2D textures[3];\n" +
				"varying highp vec2 texCoord;\n" +
				"void main()\n" +
				"{\n" +
				"    /* highp vec2 uvtexCoord = vec2(texCoord.x/2.0, texCoord.y/2.0) */;\n" +
				"    mediump vec3 yuv = vec3((texture2D(textures[0], texCoord).r - 0.0625) * 1.1643,\n" +
				"                            texture2D(textures[1], texCoord).r - 0.5,\n" +
				"                            texture2D(textures[2], texCoord).r - 0.5);\n" +
				"    /* BT.601, SDTV */\n" +
				"    /*\n" +
				"    mediump vec3 rgb = mat3( 1.0, 0.0,      1.13983,\n" +
				"                             1.0, -0.39465, -0.58060,\n" +
				"                             1.0, 2.03211,  0.0) * yuv;\n" +
				"    */\n" +
				"    /* BT.709, HDTV */\n" +
				"    mediump vec3 rgb = yuv \n" +
				"                       * mat3( 1.0,  0.0,      1.28033,\n" +
				"                               1.0, -0.21482, -0.38059,\n" +
				"                               1.0,  2.12798,  0.0);\n" +
				"    gl_FragColor = vec4(rgb, 1.0);\n" +
				"}\n";

		final int[] linkResult = new int[1];

		// 加载顶点着色器
		vertexShader = compileShader(gles__yuvvertexGLSL, GLES20.GL_VERTEX_SHADER);
		// A compile failure is only logged here; the program is still created and linked, and the
		// link status alone decides the return value.
		if (0 == vertexShader) {
			Log.e("createShaders", "failed when compileShader(vertex)");
		}

		// 加载片段着色器
		yuvFragmentShader = compileShader(gles__yuvFragmentGLSL, GLES20.GL_FRAGMENT_SHADER);
		if (0 == yuvFragmentShader) {
			Log.e("createShaders", "failed when compileShader(fragment)");
		}

		// 创建OpenGL ES程序 注意：卡一定要在连接之前 
		programHandle = GLES20.glCreateProgram();
		GLES20.glAttachShader(programHandle, vertexShader);
		GLES20.glAttachShader(programHandle, yuvFragmentShader);

		// 连接到着色器程序
		GLES20.glLinkProgram(programHandle);
		GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkResult, 0);
		// On link failure every object built so far is released and -1 is returned with
		// programHandle back at 0; on success the uniform and attribute locations below are cached
		// for draw and 0 is returned.
		if (linkResult[0] == 0) {
			Log.e("createShaders", "link program err:" + GLES20.glGetProgramInfoLog(programHandle));
			destroyShaders();
			return -1;
		}

		// 设置程序、texture的位置和positions属性的handles 
		texRangeSlot = GLES20.glGetUniformLocation(programHandle, "texRange");
		textureSlot[0] = GLES20.glGetUniformLocation(programHandle, "textures[0]");
		textureSlot[1] = GLES20.glGetUniformLocation(programHandle, "textures[1]");
		textureSlot[2] = GLES20.glGetUniformLocation(programHandle, "textures[2]");
		positionSlot = GLES20.glGetAttribLocation(programHandle, "position");
		return 0;
	}

	/**
	 * Detaches before deleting and zeroes each handle after freeing it, so a second call does
	 * nothing; createShaders also calls it to clean up after a failed link.
	 */
	public long destroyShaders() {
		if (programHandle != 0) {
			GLES20.glDetachShader(programHandle, yuvFragmentShader);
			GLES20.glDetachShader(programHandle, vertexShader);

			GLES20.glDeleteProgram(programHandle);
			programHandle = 0;
		}
		if (yuvFragmentShader != 0) {
			GLES20.glDeleteShader(yuvFragmentShader);
			yuvFragmentShader = 0;
		}
		if (vertexShader != 0) {
			GLES20.glDeleteShader(vertexShader);
			vertexShader = 0;
		}
		return 0;
	}

	/**
	 * Works on whichever texture unit the caller made active. The min filter must be one that does
	 * not use mipmaps, because only level 0 is uploaded. Clamp-to-edge wrapping is what ES 2.0
	 * requires for non-power-of-two sizes such as half-width chroma planes. glTexImage2D
	 * respecifies the whole level on each call, so a new frame size needs no separate
	 * reallocation.
	 */
	public int loadTexture(int texIndex, int width, int height, Buffer buffer) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texIndex);

		// 设置缩小过滤为使用纹理中坐标最接近的若干个颜色，通过加权平均算法得到需要绘制的像素颜色 
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		// 设置放大过滤为使用纹理中坐标最接近的若干个颜色，通过加权平均算法得到需要绘制的像素颜色 
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// 设置环绕方向S，截取纹理坐标到[1/2n,1-1/2n]。将导致永远不会与border融合
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		// 设置环绕方向T，截取纹理坐标到[1/2n,1-1/2n]。将导致永远不会与border融合
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, buffer);

		return 0;
	}

	public int loadVBOs() {
		// Copies the quad into a direct buffer in native byte order, which client-side vertex
		// arrays need, and rewinds it so reads start at the first vertex.
		positionBuffer = ByteBuffer.allocateDirect(positionBufferData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		positionBuffer.put(positionBufferData).position(0);

		elementBuffer = ByteBuffer.allocateDirect(elementBufferData.length * 4);
		// Indices are single bytes, matching GL_UNSIGNED_BYTE in draw.
		elementBuffer.put(elementBufferData).position(0);
		return 0;
	}

	/**
	 * Only drops the references to the client-side vertex and index buffers, since no GL objects
	 * hold them; loadVBOs must run again before the next draw.
	 */
	public int unloadVBOs() {
		if (positionBuffer != null) {
			positionBuffer = null;
		}
		if (elementBuffer != null) {
			elementBuffer = null;
		}
		return 0;
	}

	/**
	 * Expects Y at width×height and U and V each at half width and half height, e.g. 640×480 gives
	 * a 640×480 luma texture and two 320×240 chroma textures. Each plane is uploaded on its own
	 * unit before the samplers are set to units 0, 1 and 2.
	 */
	public int draw(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, int width, int height) {
		// 清屏为黑色
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		// 将之前创建着色程序应用
		GLES20.glUseProgram(programHandle);

		// Rewinds each plane so glTexImage2D reads from its first byte.
		yBuffer.position(0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		loadTexture(texture[0], width, height, yBuffer);

		uBuffer.position(0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		loadTexture(texture[1], width >> 1, height >> 1, uBuffer);	

		vBuffer.position(0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		loadTexture(texture[2], width >> 1, height >> 1, vBuffer);

		// 设置纹理采样器对应的是哪个纹理（GL_TEXTURE0:0,GL_TEXTURE1:1,GL_TEXTURE2:2..）
		GLES20.glUniform1i(textureSlot[0], 0);
		GLES20.glUniform1i(textureSlot[1], 1);
		GLES20.glUniform1i(textureSlot[2], 2);

		// Each vertex takes four floats from the client buffer; the attribute array is disabled
		// again after the draw.
		positionBuffer.position(0);
		GLES20.glEnableVertexAttribArray(positionSlot);
		GLES20.glVertexAttribPointer(positionSlot, 4, GLES20.GL_FLOAT, false, 0, positionBuffer);

		elementBuffer.position(0);
		GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, elementBufferData.length, GLES20.GL_UNSIGNED_BYTE, elementBuffer);

		GLES20.glDisableVertexAttribArray(positionSlot);

		return 0;
	}

	/**
	 * Splits a frame laid out as Y, then U, then V. For 640×480, Y is bytes 0–307199, U starts at
	 * w*h = 307200 and V at w*h*5/4 = 384000, and each chroma plane is 76800 bytes, so buf needs
	 * at least w*h*3/2 bytes. Returns -1 when either dimension is zero, otherwise 0.
	 */
	int writeSample(int chl_id, byte[] buf, int width, int height) {
		if (width == 0 || height == 0) {
			MLog.e("invalid param");
			return -1;
		}
		
		// The three plane buffers are reallocated only on a size change, so frames of the same
		// size reuse them.
		if (width != mWidth || height != mHeight) {
			mWidth = width;
			mHeight = height;

			mYByteBuffer = ByteBuffer.allocate(mWidth * mHeight);
			mUByteBuffer = ByteBuffer.allocate(mWidth * mHeight / 4);
			mVByteBuffer = ByteBuffer.allocate(mWidth * mHeight / 4);
		}
		
		if (mYByteBuffer != null) {
			mYByteBuffer.position(0);
			mYByteBuffer.put(buf, 0, mWidth * mHeight);
			mYByteBuffer.position(0);
		}
		
		if (mUByteBuffer != null) {
			mUByteBuffer.position(0);
			mUByteBuffer.put(buf, mWidth * mHeight, mWidth * mHeight / 4);
			mUByteBuffer.position(0);
		}
				
		if (mVByteBuffer != null) {
			mVByteBuffer.position(0);
			mVByteBuffer.put(buf, mWidth * mHeight * 5 / 4, mWidth * mHeight / 4);
			mVByteBuffer.position(0);
		}
		
		return 0;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Skips drawing until writeSample has sized and filled all three planes.
		if (mWidth != 0 && mHeight != 0 && mYByteBuffer != null && mUByteBuffer != null && mVByteBuffer != null) {
			draw(mYByteBuffer, mUByteBuffer, mVByteBuffer, mWidth, mHeight);
		}
		
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// 设置视窗大小及位置 
		GLES20.glViewport(0, 0, width, height);
		mCallback.onRenderSizeChange();
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// 清屏为黑色
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		
		// Runs on every surface creation, so textures, program and vertex data exist in the
		// current EGL context before onDrawFrame uses them.
		GLES20.glGenTextures(3, texture, 0);

		createShaders();
		loadVBOs();
		// The callback given to the constructor must be non-null, because both surface callbacks
		// call it without a check.
		mCallback.onRenderSizeChange();
	}
}
