package com.inet.http.servlet;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.IOFunctions;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Filter to ensure we read only max 2GB of data at maximum.
 */
public class UploadLimitFilter implements Filter {


	@Override
	public void init( FilterConfig filterConfig ) throws ServletException //NOSONAR
	{
	}

	@Override
	public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )//NOSONAR
			throws IOException, ServletException
	{
		// Every request is wrapped; the cast assumes only HTTP requests reach this filter.
		PreviewHttpServletRequest wrapper = new PreviewHttpServletRequest( (HttpServletRequest)request );
		chain.doFilter( wrapper, response );
	}

	@Override
	public void destroy() { //NOSONAR
	}

	/**
	 * A Wrapper that prevents memory outage if someone uses data from many gigabytes of upload.
	 */
	public static class PreviewHttpServletRequest extends HttpServletRequestWrapper {

		/**
		 * Create new PreviewHttpServletRequest
		 *
		 * @param request the original request
		 */
		public PreviewHttpServletRequest( HttpServletRequest request ) {
			super( request );
		}

		/**
		 * To support the reading of data multiple times, we have to preserve data in memory.
		 */
		private ServletInputStream wrappedInputStream;

		private byte[]             data;

		@Override
		public ServletInputStream getInputStream() throws IOException {
			// Created once and returned on every call, so the byte count covers all reads of the
			// body.
			if( wrappedInputStream == null ) {
				wrappedInputStream = new LimitedServletInputStream( super.getInputStream() );
			}
			return wrappedInputStream;
		}

		/**
		 * The real call is streaming the data, but in some cases we need to read the data first e.g. in a filter. This
		 * method preserves data and returns a preview that can be read as often as necessary.
		 *
		 * @return All or part of the contained data or null if data was already read, but no data was preserved.
		 * @throws IOException if the original getInputStream fails or if a non buffered version was already read
		 *             partially
		 */
		public byte[] getDataPreview() throws IOException {
			if( data != null ) {
				// The same array is returned on every call and backs the replayed stream, so
				// callers share it.
				return data;
			} else if( wrappedInputStream != null ) {
				// Once getInputStream was handed out, part of the body may already be consumed, so
				// no complete preview can be made.
				throw new IOException( "Data already read" );
			}

			// The whole body is read into memory through the limited stream. Afterwards the stream
			// is replaced by an in-memory copy, so later getInputStream and getReader calls see
			// the same bytes.
			data = IOFunctions.readBytes( new LimitedServletInputStream( super.getInputStream() ) );
			wrappedInputStream = new ByteArrayServletInputStream( new FastByteArrayInputStream( data ) );
			return data;
		}

		@Override
		public BufferedReader getReader() throws IOException {
			if( data != null ) {
				String charset = getCharacterEncoding();
				if( charset == null ) {
					// fall back to iso-8859-1 if the request declares no encoding
					charset = "iso-8859-1";
				}
				// The reader wraps the same stream object as getInputStream, so both share one
				// read position.
				return new BufferedReader( new InputStreamReader( wrappedInputStream, charset ) );
			} else {
				return super.getReader();
			}
		}
	}

	/**
	 * A ServletInputStream that prevents that more than 2GB of data are processed.
	 */
	private static class LimitedServletInputStream extends ServletInputStream {

		/**
		 * Checks for the limit of 2GB of processed data.
		 */
		private long bytesRead;

		private final ServletInputStream source;

		/**
		 * Create new LimitedServletInputStream
		 *
		 * @param source the original stream
		 */
		private LimitedServletInputStream( ServletInputStream source ) {
			this.source = source;
		}

		@Override
		public int available() throws IOException {
			return source.available();
		}

		@Override
		public int read( byte[] buf, int off, int len ) throws IOException {
			len = source.read( buf, off, len );
			bytesRead += len;
			// The limit is Integer.MAX_VALUE, 2,147,483,647 bytes. The read that crosses it throws
			// after its bytes were already copied into buf.
			if( bytesRead > Integer.MAX_VALUE ) {
				throw new IOException( "Exceeded maximum upload limit of 2GB" );
			}
			return len;
		}

		@Override
		public int read() throws IOException {
			// Counted before reading, so the call that would pass the limit throws without
			// consuming a byte.
			bytesRead++;
			if( bytesRead > Integer.MAX_VALUE ) {
				throw new IOException( "Exceeded maximum upload limit of 2GB" );
			}
			return source.read();
		}

		@Override
		public void close() throws IOException {
			source.close();
		}

		@Override
		public boolean isFinished() {
			return source.isFinished();
		}

		@Override
		public boolean isReady() {
			return source.isReady();
		}

		@Override
		public void setReadListener( ReadListener readListener ) {
			source.setReadListener( readListener );
		}
	}

	/**
	 * A ServletInputStream that wraps a FastByteArrayInputStream.
	 */
	private static class ByteArrayServletInputStream extends ServletInputStream {

		private final FastByteArrayInputStream buffer;

		private ByteArrayServletInputStream( FastByteArrayInputStream buffer ) {
			this.buffer = buffer;
		}

		@Override
		public int available() throws IOException {
			return buffer.available();
		}

		@Override
		public int read( byte[] b, int off, int len ) throws IOException {
			return buffer.read( b, off, len );
		}

		@Override
		public int read() throws IOException {
			return buffer.read();
		}

		@Override
		public void close() throws IOException {
			buffer.close();
		}

		@Override
		public boolean isFinished() {
			return buffer.available() == 0;
		}

		@Override
		public boolean isReady() {
			// At the end of the buffer isReady is false and isFinished is true.
			return buffer.available() > 0;
		}

		@Override
		public void setReadListener( ReadListener readListener ) {
			// no listener for that stream
		}
	}
}
