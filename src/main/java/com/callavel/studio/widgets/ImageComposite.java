/*
 * Shows images loaded from files, stacked vertically on a canvas inside a titled, scrollable
 * group. buildImageList disposes the images held in the shared images list, loads new ones from
 * the given paths and asks for a repaint. The paint listener draws each image below the previous
 * one and resizes the canvas to the stack height and the widest width seen. dispose releases the
 * remaining images before disposing the widget itself.
 */
package com.callavel.studio.widgets;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class ImageComposite extends Composite {
	
	Canvas canvas;
	List<Image> images = new ArrayList<Image>();
	/**
	 * Starting canvas size; the width only grows, since the paint loop keeps the larger of the
	 * current width and each image width.
	 */
	int canvasWidth = 500, canvasHeight = 350;
	
	public ImageComposite(Composite parent, int style) {
		super(parent, style);
		
		setLayout(new FillLayout(SWT.VERTICAL));
		Group header = new Group(this, SWT.NONE);
		header.setLayout(new FillLayout());
		header.setText("界面图");
		
		ScrolledComposite sc = new ScrolledComposite(header, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		sc.setContent(header);
		
		this.canvas = new Canvas(sc, SWT.NONE);
		canvas.addPaintListener(new PaintListener() {
			
			@Override
			public void paintControl(PaintEvent e) {
				// images are stacked vertically; the canvas grows to fit them
				int top = 1, left = 0;
				for(Image img : images) {
					// With heights 100 and 50 the images are drawn at y=1 and y=101, and
					// canvasHeight ends at 151.
					e.gc.drawImage(img, left, top);
					top = top + img.getBounds().height;
					canvasWidth = canvasWidth < img.getBounds().width ? img.getBounds().width : canvasWidth;
				}
				canvasHeight = top;
				canvas.setSize(canvasWidth, canvasHeight);
			}
		});
		canvas.redraw();
		sc.setContent(canvas);
		
	}
	
	public void buildImageList(List<String> urlList) {
		// Old images are disposed before clearing the list so their native resources are released
		// and not lost.
		for(Image img : images) {
			if(!img.isDisposed()) {
				img.dispose();
			}
		}
		images.clear();
		for(String url : urlList) {
			File f = new File(url);
			// Paths that do not exist on disk are skipped without any message.
			if(f.exists()) {
				Image img = ImageDescriptor.createFromFile(null, f.getAbsolutePath()).createImage();
				images.add(img);
			}
		}
		if(canvas != null) {
			 canvas.redraw();
			 canvas.setSize(canvasWidth, canvasHeight);
		}
	}

	public void dispose() {
		for(Image img  : images) {
			if(!img.isDisposed()) {
				img.dispose();
			}
		}
		super.dispose();
	}
	
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

}
