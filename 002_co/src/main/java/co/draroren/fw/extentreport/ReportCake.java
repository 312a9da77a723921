package co.draroren.fw.extentreport;

import co.draroren.fw.store.StoreManager;
import co.draroren.fw.store.StoreType;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.PieChart;
import org.knowm.xchart.PieChartBuilder;
import org.knowm.xchart.style.PieStyler;

public class ReportCake {

	/**
	 * Builds a pie chart of this thread's passed, failed and skipped counts and saves it as a
	 * timestamped JPG under target/Report-Cake.
	 */
	public static void createReport() throws IOException {
		// Read the test status counters from the thread-local store
		int passed = StoreManager.getStore("STATUS " + StoreType.LOCAL_THREAD)
				.getValueFromStore("passed");
		// Each counter must be stored as an Integer; a missing value makes the unboxing throw
		// NullPointerException.
		int failed = StoreManager.getStore("STATUS " + StoreType.LOCAL_THREAD)
				.getValueFromStore("failed");
		int skipped = StoreManager.getStore("STATUS " + StoreType.LOCAL_THREAD)
				.getValueFromStore("skipped");
		// Create a new PieChart instance
		int size = 250;
		PieChart chart = new PieChartBuilder().width(size).height(size).build();
		// Colours are applied by series order: green for passed, red for failed, amber for
		// skipped. Keep them in step with the addSeries calls.
		Color[] sliceColors = new Color[] { new Color(0, 204, 0), new Color(255, 0, 0), new Color(255, 204, 0) };
		chart.getStyler().setSeriesColors(sliceColors);
		// Hide chart's legend
		chart.getStyler().setLegendVisible(false);
		chart.getStyler().setLabelType(PieStyler.LabelType.NameAndPercentage);
		chart.getStyler().setLabelsDistance(0.57);
		chart.getStyler().setPlotContentSize(.9);
		chart.getStyler().setStartAngleInDegrees(90);
		// Scale the label font to the chart size
		chart.getStyler().setLabelsFont(new Font(Font.SANS_SERIF, Font.PLAIN, size / 20));

		// Add pie slices to the chart
		chart.addSeries(passed + " Passed", passed);
		chart.addSeries(failed + " Failed", failed);
		chart.addSeries(skipped + " Skipped", skipped);
		String directoryName = "Report-Cake";
		File directory = new File(System.getProperty("user.dir") + "/target/" + directoryName + "/");
		// if the directory does not exist, create it
		if (!directory.exists()) {
			// mkdir creates only the Report-Cake folder, so target must already exist.
			directory.mkdir();
		} // Create a SimpleDateFormat object with the desired date and time format
		// The timestamp has one-second resolution, so two reports within the same second get the
		// same file name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		// Get the current date and time
		String currentDateAndTime = dateFormat.format(new Date());
		String imagePath = System.getProperty("user.dir") + "/target/" + directoryName + "/ReportCake-"
				+ currentDateAndTime;
		// Save the chart image to file
		BitmapEncoder.saveBitmap(chart, imagePath, BitmapEncoder.BitmapFormat.JPG);
	}

}
