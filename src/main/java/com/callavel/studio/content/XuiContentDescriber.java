/*
 * Content describer that, for any stream, prints the content type id to standard output when a
 * description is passed in, and otherwise only reports a result.
 */
package com.callavel.studio.content;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentDescriber;
import org.eclipse.core.runtime.content.IContentDescription;

public class XuiContentDescriber implements IContentDescriber {

	public int describe(InputStream contents,
			IContentDescription description) throws IOException { 
		if(description!=null){
			System.out.println("=========================================>>>>" + description.getContentType().getId());
		}
		// Zero is IContentDescriber.INVALID, so every stream is reported as not matching and its
		// bytes are never read.
		return 0;
	}

	public QualifiedName[] getSupportedOptions() {
		return null;
	}

}
