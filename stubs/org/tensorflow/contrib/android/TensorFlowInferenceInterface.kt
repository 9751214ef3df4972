// Stand-in for TensorFlow for Android's inference interface, whose native code runs on Android only: the same
// members, handing the work to TensorFlow Java.
package org.tensorflow.contrib.android

import android.content.res.AssetManager

import org.tensorflow.Graph
import org.tensorflow.Result
import org.tensorflow.Session
import org.tensorflow.Tensor
import org.tensorflow.ndarray.Shape
import org.tensorflow.ndarray.buffer.DataBuffers
import org.tensorflow.proto.GraphDef
import org.tensorflow.types.TFloat32

/**
 * Parses the graph from the asset once, keeps each fed tensor until it is replaced or closed, and
 * reads fetches from the latest run; unlike the Android class, run ignores enableStats.
 */
class TensorFlowInferenceInterface(assets: AssetManager, model: String) {
    private val graph = Graph()
    private val session: Session
    private val feeds = LinkedHashMap<String, Tensor>()
    private var fetchNames = emptyList<String>()
    private var outputs: Result? = null

    init {
        val bytes = assets.open(model.removePrefix("file:///android_asset/")).use { it.readBytes() }
        graph.importGraphDef(GraphDef.parseFrom(bytes))
        session = Session(graph)
    }

    fun feed(inputName: String, src: FloatArray, vararg dims: Long) {
        feeds.remove(inputName)?.close()
        feeds[inputName] = TFloat32.tensorOf(Shape.of(*dims), DataBuffers.of(src, true, false))
    }

    fun run(outputNames: Array<String>, enableStats: Boolean) {
        val runner = session.runner()
        feeds.forEach { (name, tensor) -> runner.feed(name, tensor) }
        outputNames.forEach { runner.fetch(it) }
        outputs?.close()
        outputs = runner.run()
        fetchNames = outputNames.toList()
    }

    /** Copies the named output, fetched by the last run, into [dst]. */
    fun fetch(outputName: String, dst: FloatArray) {
        val output = outputs!!.get(fetchNames.indexOf(outputName)) as TFloat32
        output.copyTo(DataBuffers.of(dst, false, false))
    }

    fun close() {
        feeds.values.forEach { it.close() }
        outputs?.close()
        session.close()
        graph.close()
    }
}
